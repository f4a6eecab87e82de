/*
 * Restores alarms from a backed-up SQLite table into whichever alarm provider is on the device,
 * picked once in the constructor by checking whether the DeskClock data directory exists. That
 * flag sets the database path, the content URI, the version number and the delete filter. It also
 * decides whether every restored row is forced to alarmtype "0". DBBackup drives the restore and
 * calls filterValues for each backed-up row before it is inserted.
 */
package com.talletia.backup.db.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talletia.backup.config.DeviceVersionInfo;
import com.talletia.backup.restore.RestoreComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlarmBackup extends DBBackup {
	/**
	 * Set once in the constructor. It chooses between the two alarm providers in getContentUri,
	 * filterValues and getSelection.
	 */
	private boolean isDeskClock = false;
	private String[] columnNames = null;
	private String dbPath = null;
	
	public AlarmBackup(RestoreComposer helper) {
		super(helper);
		
		isDeskClock = isDeskClockInstalled();
		if (isDeskClock) {
			dbPath = "/data/data/com.android.deskclock/databases/alarms.db";
		}else {
			dbPath = "/data/data/talletia.com.cn.alarmclock/databases/alarms.db";
		}
		this.logTag = "AlarmBackup";
	}
	
	private Boolean isDeskClockInstalled(){
		if(new File("/data/data/com.android.deskclock").exists()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 过滤values，去掉查找不到的Column value
	 */
	@Override
	public ContentValues filterValues(Context context, ContentValues values) {
		// The provider's column names are fetched once and cached, so later rows skip the query.
		if(columnNames == null) {
			Cursor cursor = context.getContentResolver().query(getContentUri(), null, null, null, null);
			columnNames = cursor.getColumnNames();
			cursor.close();
		}
		
		ContentValues out = new ContentValues();

		// alarmtype is written into the caller's values before filtering, so the key survives the
		// copy below only if the provider has that column.
		if(isDeskClock && !DeviceVersionInfo.getInstance().isInModelList()) {
			values.put("alarmtype", "0");
		}
		// Only columns the provider reports are copied. Columns it lacks, and null values, are
		// dropped, so the insert gets no unknown columns.
		for (int i = 0; i < columnNames.length; i++) {
			String value = (String) values.get(columnNames[i]);

			if (value != null) {
				out.put(columnNames[i], value);
			}
		}
		return out;
	}
	
	@Override
	public Uri getContentUri() {
		if(isDeskClock) {
			return Uri.parse("content://com.android.deskclock/alarm");
		}else {
		    return Uri.parse("content://talletia.com.cn.alarmclock/alarm");
		}
	}

	@Override
	public void prepare(DbConnection conn){
		
	}

	@Override
	public String getTableName() {
		return "alarms";
	}

	@Override
	public String getDbFileName() {
		return "alarm.db";
	}

	@Override
	public String getSelection(){
		// DBBackup.clearTable uses this filter when it deletes before a restore. On DeskClock
		// outside both model checks, only rows with alarmtype '0' are deleted; otherwise the null
		// selection deletes every row.
		if(isDeskClock && !DeviceVersionInfo.getInstance().isInModelList() && !DeviceVersionInfo.getInstance().isP60()){
			return "alarmtype = '0'"; 
		}
		return null;
	}

	@Override
    public List<String> getKeyColumns() {
        List<String> cols = new ArrayList<String>();
        cols.add("hour");
        cols.add("minutes");
        cols.add("daysofweek");
        cols.add("alarmtime");
        cols.add("enabled");
        return cols;
    }

    @Override
    public String[] getColumns() {
        return new String[] {"hour", "minutes", "daysofweek", "alarmtime", "enabled", "vibrate", "message", "alert",
                "snooze", "duration", "crescendo"};
    }

    @Override
    public int getDbVersion() {
        // DBBackup.checkVersion compares this with the backup database's version. On a mismatch,
        // restoreCursor reads only the columns from getColumns.
        if(new File("/data/data/com.android.deskclock").exists()){
            return 1;
        }else{
            return 0;
        }
    }
}
