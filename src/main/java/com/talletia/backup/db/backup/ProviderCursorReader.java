/*
 * Turns cursor rows into ContentValues and queries one provider URI fixed at construction. With an
 * allowed list, only those columns are copied. Without one, every column except _id is copied. For
 * a URI containing ume.browser, the parent column is rewritten: with restoring true, a parent _id
 * is replaced by that row's title; with restoring false, the parent value is treated as a title
 * and replaced by the matching _id. Each lookup runs its own provider query and closes its cursor.
 */
package com.talletia.backup.db.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class ProviderCursorReader {

	private Context context = null;
	
	private Uri uri = null;
	
	public ProviderCursorReader(Context context, Uri uri){
		
		this.context = context;
		
		this.uri = uri;
	}
	
	public ContentValues toContentValues(Cursor cursor, String[] allowed, boolean restoring){
		
		ContentValues values = null;
		
		// A null list falls back to the full conversion, which also drops _id and applies the
		// browser rules.
		if(allowed == null)
			values = toContentValues(cursor, restoring);
		else {
		
			values = new ContentValues();
			
			int columnCount = cursor.getColumnCount();
			
			for(int i=0;i<columnCount;i++) {
				
				String columnName = cursor.getColumnName(i);
				
				// Each column is compared with the allowed names, and the break stops at the first
				// match, so a duplicate name in the list adds nothing.
				for(String allowedName : allowed){
					
					if(columnName.equals(allowedName)){
						
						// Image columns are stored as byte arrays. A null blob leaves the key out
						// rather than storing null.
						if (columnName.equals("icon") || columnName.equals("favicon") || columnName.equals("thumbnail") || columnName.equals("touch_icon") ) {
							
							final byte[] data = cursor.getBlob(i);
							
							if (data != null)
								values.put(columnName, data);
						} else 							
							values.put(columnName, cursor.getString(i));
						
						break;
					}
				}
			}	
		}
		return values;
		
	}
	
    public ContentValues toContentValues(Cursor cursor, boolean restoring) {
    	
    	ContentValues values = new ContentValues();
    	
        int columnCount = cursor.getColumnCount();
        
        for (int i = 0; i < columnCount; ++i) {
        	
            String columnName = cursor.getColumnName(i);
            
            if(columnName.equals("_id"))
            	continue;
            
            if (columnName.equals("icon") || columnName.equals("favicon") || columnName.equals("thumbnail") || columnName.equals("touch_icon") ) {
            	
            	final byte[] data = cursor.getBlob(i);
            	
            	if (data != null)
            	    values.put(columnName, data);
            	
            } else if(uri.toString().contains("ume.browser")){
            	
            	// Only this branch, taken for a URI containing ume.browser, gets the parent and
            	// folder handling.
            	if(columnName.equals("parent")){
            		
            		 String parent = cursor.getString(i);
            		 
            		 // An empty parent or the value 1 is copied as it is. Any other value is
            		 // looked up, and if no row matches, parent is left out of the values.
            		 if(!TextUtils.isEmpty(parent) && !parent.equals("1")) {
            			 
            			 if(restoring)
            				 putParentTitle(parent, values);
            			 else
            				 putParentId(parent, values);           			 
            		 } else 
            			 values.put(columnName, cursor.getString(i));
            			 
            	} else if(!restoring && columnName.equals("folder")){
            		
            		// Checked only when restoring is false. A nonzero folder whose title already
            		// exists undeleted makes isTitleUnused clear the values, and the now empty
            		// values are returned at once. For example, folder 1 titled Work, with Work
            		// already present, yields empty ContentValues.
            		int folder = cursor.getInt(i);
            		
            		if(folder != 0){
            		   
            			String title = cursor.getString(cursor.getColumnIndex("title"));
            		
            			if(!isTitleUnused(title, values))
            				return values;
            		}
            		
            		values.put(columnName, folder);
            				
            	} else 
            		 values.put(columnName, cursor.getString(i));
            } else           		 
            	values.put(columnName, cursor.getString(i));
        }
        
        return values;
        
    }

	// Returns true when no undeleted entry has this title; otherwise clears the values and returns false.
	private boolean isTitleUnused(String title, ContentValues values) {
		
        Cursor cursor = null;
        
        try {
        	
        	// String.valueOf turns a null title into the text null rather than passing a null
        	// argument.
        	cursor = context.getContentResolver().query(uri, new String[]{"_id"}, " title = ?  and deleted = 0 ", new String[]{String.valueOf(title)}, null);
        	
        	if (cursor == null || cursor.getCount() <= 0) 
            	return true;

        	values.clear();

        } catch (Exception e) {
        	e.printStackTrace();
            // A failed query counts as unused, so the row is kept.
            return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        
        return false;
	}

	private void putParentId(String title, ContentValues values) {
		
		Cursor cursor = null;
		
		try {
			
        	// When several rows share the title, only the first _id found is used.
        	cursor = context.getContentResolver().query(uri, new String[]{"_id"}, " title= ? ", new String[]{title}, null);
        	
        	if (cursor != null) {
        		
        		if(cursor.getCount() > 0){
        			
            		cursor.moveToFirst();
            		
            		values.put("parent", cursor.getLong(0));
            		
            	}
        		
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (cursor != null) 
                cursor.close();
        }
	}

	private void putParentTitle(String parent, ContentValues values) {
		
		Cursor cursor = null;
		
		try {
			
        	// The parent _id is passed as a bound argument, and the first title found replaces it.
        	cursor = context.getContentResolver().query(uri, new String[]{"title"}, " _id = ? ", new String[]{parent}, null);
        	
        	if (cursor != null) {
        		
        		if(cursor.getCount() > 0){
        			
            		cursor.moveToFirst();
            		
            		values.put("parent", cursor.getString(0));
            		
            	}
        		
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (cursor != null) 
                cursor.close();
        }
		
	}
	
	/**
	 * The cursor is returned open, and the caller must close it, as BrowserBookmarkBackup.prepare
	 * does.
	 */
	public Cursor query(String selection, String[] projection){
		
		return context.getContentResolver().query(uri, projection, selection,
				null, null);
	}
}
