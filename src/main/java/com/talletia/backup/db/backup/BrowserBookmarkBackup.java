/*
 * Describes the browser bookmark store for the DBBackup base: its content URI, backup table and
 * file names, the columns to copy and the columns used as match keys. prepare looks at both sides
 * once and records whether the backup table and the live provider each expose an account_name
 * column. getKeyColumns reads those two flags, so prepare must run before the key list is
 * requested. accept deletes each provider row whose _id appears in the given cursor.
 */
package com.talletia.backup.db.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupConfig;

import java.util.ArrayList;
import java.util.List;

public class BrowserBookmarkBackup extends DBBackup {

	/**
	 * Set by prepare. account_name joins the key columns only when both flags are true.
	 */
	private boolean backupHasAccount;
	private boolean providerHasAccount;
	
	private String oldDbPath = "/data/data/com.ume.browser/databases/browser.db"; 
	private String newDbPath = "/data/data/com.ume.browser/databases/browser2.db"; 
		
	private Context context;
	private Uri bookmarksUri = Uri.parse("content://com.ume.browser.bookmark/bookmarks");
	
	public BrowserBookmarkBackup(RestoreComposer host) {
		
		super(host);
		
		context = host.getContext();
		
		logTag = "BrowserBookmarkDBBackup";
		
	}

	// Checks for an "account_name" column and always closes the cursor.
	private boolean hasAccountNameColumn(Cursor cursor){
		
		boolean result = false;
		
		try {
			
			int columnCount = cursor.getColumnCount();
			
			for(int i=0;i<columnCount;i++) {
				
				String columnName = cursor.getColumnName(i);
				
				if(columnName.equals("account_name")) 
					result = true;
				
			}			
		} catch (Exception e) {
			
		} finally {
			
			if (cursor != null) {
				
				cursor.close();
				
			}
			
		}
		
		return result;
	}
	
	@Override
	public void prepare(DbConnection connection){
		
		Cursor cursor = null;
		
		try {
			
			// No projection is given, so every column of the backup table comes back and can be
			// checked.
			cursor = connection.getDatabase().query(getTableName(), null, null, null, null, null, null);
			
			if(cursor == null)
				return;
			
			if(hasAccountNameColumn(cursor))
				backupHasAccount = true;
			
			// The live provider is checked through this class's own selection and projection.
			ProviderCursorReader reader = new ProviderCursorReader(context, getContentUri());
			
			cursor = reader.query(getSelection(), getProjection());
			
			if(hasAccountNameColumn(cursor))
				providerHasAccount = true;
			
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	@Override
	public boolean isValid(ContentValues values){

		return (values != null && values.size() != 0);
	}
	
	@Override
	public boolean accept(Cursor cursor) {
		
		// Expects the cursor to hold at least one row with an _id column. Each row's _id deletes
		// the matching provider entry, and the caller is always told false.
		cursor.moveToFirst();
		
		do{
			
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			
			context.getContentResolver().delete(getContentUri(), "_id = "+id, null);
			
		}while(cursor.moveToNext());
		
		return false;
		
	}
	
	@Override
	public ContentValues filterValues(Context context, ContentValues values) {
		
		return values;
		
	}
	
	@Override
	public String getSelection() {
		
		// Rows titled exactly Bookmarks are left out whenever the provider is queried with this
		// selection.
		return " title != 'Bookmarks' ";
	}

	@Override
	public Uri getContentUri() {

		return bookmarksUri;
		
	}

	@Override
	public String getTableName() {

		return "bookmarks";
		
	}

	@Override
	public String getDbFileName() {

		return "bookmark.db";
		
	}

	@Override
	public int getDbVersion() {

		// Returns version 1 only when the SDK string is 14 or 15. Every other SDK gets 0.
		return (Build.VERSION.SDK.equals("15") || Build.VERSION.SDK.equals("14")) ? 1 : 0;
		
	}

	@Override
	public List<String> getKeyColumns() {
		
		List<String> keys = new ArrayList<String>();
		
		keys.add("title");
		keys.add("url");
		
		// title and url are always keys. For example, with both account flags set and neither
		// BackupConfig SDK flag set, the keys are title, url, account_name and bookmark.
		if(backupHasAccount && providerHasAccount) 
			keys.add("account_name");
		
		if(!BackupConfig.isSdk14Or15 && !BackupConfig.isSdk16)
			keys.add("bookmark");
		
		return keys;
		
	}

	@Override
	public String[] getColumns() {

		// This is a fixed column list kept apart from getProjection. The two lists share only url
		// and title.
		return new String[] { "url", "visits", "date", "bookmark", "title", "favicon", "thumbnail", "touch_icon", "user_entered" };
		
	}
	
	/**
	 * The columns are passed to query as the projection, so they are the ones read.
	 */
	public String[] getProjection() {
		
		return new String [] {
		  "_id",
		  "title",
		  "url",
		  "url_hostname",
		  "folder",
		  "parent",
		  "position",
		  "deleted",
		  "version",
		  "created",
		  "modified",
		  "dirty",
		  "sort"
		};
		
	}

}
