/*
 * Restores selected system settings from settings.db in the host's backup folder into the settings
 * provider. Two fixed groups of keys, speed-dial numbers and display values, are walked in order.
 * For each key, the system table is read, and if the row exists, its name and value are inserted
 * into the group's URI. The host is polled for cancellation before each group and each key and is
 * told to advance after each finished group. Outcomes are reported as the result codes listed with
 * the class.
 */
package com.talletia.backup.db.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupLog;

import java.util.ArrayList;

// Result codes: 8193 success, 8194 database error, 8195 cancelled by user, 8197 restore failed.
public class SettingsBackup {
	
	private String path = null;
	private Context context = null;
	
	private RestoreComposer host = null;
	
	/**
	 * Filled once in the static block and shared by every instance, so getTableCount always
	 * returns 2.
	 */
	private static ArrayList<SettingsTable> tables = null;
	private static ArrayList<String> speedNumberKeys = null;
	
	private static ArrayList<String> displayKeys = null;
	
	private static String dialSettingsName = "dialSettings";
	private static String displayName = "Display";
	
	static {
		
		speedNumberKeys = new ArrayList<String>();
		
		speedNumberKeys.add("speed_number1");
		speedNumberKeys.add("speed_number2");
		speedNumberKeys.add("speed_number3");
		speedNumberKeys.add("speed_number4");
		speedNumberKeys.add("speed_number5");
		speedNumberKeys.add("speed_number6");
		speedNumberKeys.add("speed_number7");
		speedNumberKeys.add("speed_number8");
		speedNumberKeys.add("speed_number9");	
		
		displayKeys = new ArrayList<String>();
		
		displayKeys.add("screen_brightness");
		displayKeys.add("screen_brightness_mode");
		displayKeys.add("accelerometer_rotation");
		displayKeys.add("window_animation_scale");
		displayKeys.add("transition_animation_scale");
		displayKeys.add("screen_off_timeout");
		
		tables = new ArrayList<SettingsTable>();
		
		tables.add(new SettingsTable(dialSettingsName, "content://settings/system" , speedNumberKeys));
		tables.add(new SettingsTable(displayName, "content://settings/system" , displayKeys));
		
	}
	
	public SettingsBackup(RestoreComposer host){
		
		this.host = host;
		
		this.context = host.getContext();
	}
	
	
	private int restoreAll(DbConnection connection){
		
		try {
			
			for (int i = 0, count = tables.size(); i < count; ++i){
				
				// Cancellation is checked before each group and again before each key, so a cancel
				// can stop mid-group with 8195 and no advance.
				if (host.isCancelled()) {
					return 8195;
				}	
				
				SettingsTable table = tables.get(i);
				
				for (int j = 0, nkeys = table.keys.size(); j < nkeys; ++j) {
					
					if (host.isCancelled()) {
						return 8195;
					}	
					
					int ret = restoreValue(connection, table.keys.get(j), table.uri) ;
					
					// Any code other than 8193 ends the whole restore. restoreValue as shown
					// returns only 8193.
					if (ret != 8193) 
						return ret;
					
				}
				
				// Runs once per finished group, so an uncancelled run advances the host
				// getTableCount times.
				host.advance();
				
			}
		} catch (Exception e) {
			
			return 8194;
			
		}
		
		return 8193;
		
	}
	
	private int restoreValue(DbConnection connection, String key, String uri) {

		Cursor cursor = null;

		try {

			ContentValues newValues = new ContentValues();

			String selection = "name = '" + key + "'";

			cursor = connection.getDatabase().query("system", null, selection, null, null, null, null);

			if (cursor != null) {

				// A key missing from the backup is skipped with no insert and still counts as
				// success.
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					newValues.clear();

					String name = cursor.getString(cursor.getColumnIndex("name"));

					String value = cursor.getString(cursor.getColumnIndex("value"));

					newValues.put("name", name);

					newValues.put("value", value);

					context.getContentResolver().insert(Uri.parse(uri), newValues);

				}

				cursor.close();
			}
		} catch (Exception e) {

			BackupLog.info("insertValueForRestore " + e.getMessage());

			// a failed key is only logged; the restore goes on
			return 8193;
		} finally {

			if (cursor != null)
				cursor.close();
		}
		
		return 8193;
	}
	
	public int restore(){
		
		DbConnection connection = null;
		int ret = 8193;
		
		try {
			
			// The backup path is joined with no separator, so getPath() must end with one.
			connection = new DbConnection((host.getPath() + "settings.db"), null);
			
			ret = restoreAll(connection);
		} catch (Exception e) {
			
			// An exception while opening settings.db gives 8197, since restoreAll catches its own
			// failures.
			ret = 8197;
			
			BackupLog.info("startSettingsRestore:" + e.getMessage());
			
		} finally{

			// The database is closed on every path, including cancellation and failure.
			if(connection != null && connection.getDatabase() != null)
				connection.getDatabase().close();
			
		}
		
		return ret;
		
	}
	
	public int getTableCount(){
		
		return tables.size();
		
	}
	
}
