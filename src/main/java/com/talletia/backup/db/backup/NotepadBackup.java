/*
 * Describes the notepad store for the DBBackup base: one provider URI and a notes table kept in
 * note.db. Rows are matched on title and note together. Values pass through filterValues
 * unchanged, and no selection, column list or version above 0 is given. prepare does nothing, so
 * this store needs no setup before use.
 */
package com.talletia.backup.db.backup;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.talletia.backup.restore.RestoreComposer;

import java.util.ArrayList;
import java.util.List;

public class NotepadBackup extends DBBackup {

	private String name = null;

	public NotepadBackup(RestoreComposer host) {

		super(host);
		
		logTag = "NotepadDBBackup";
		
	}

	@Override
	public ContentValues filterValues(Context context, ContentValues values) {
		
		return values;
		
	}

	@Override
	public Uri getContentUri() {

		return Uri.parse("content://talletia.com.cn.provider.NotePad/notes");
	}

	@Override
	public String getTableName() {

		return "notes";
		
	}

	@Override
	public String getDbFileName() {

		return "note.db";
		
	}

	@Override
	public String getSelection() {

		return null;
	}

	@Override
	public int getDbVersion() {
		return 0;
	}

	@Override
	public List<String> getKeyColumns() {
		
		List<String> keys = new ArrayList<String>();
		
		keys.add("title");
		keys.add("note");
		
		return keys;
		
	}

	@Override
	public String[] getColumns() {
		
		return null;
		
	}

	@Override
	public void prepare(DbConnection connection) {
		
		
	}
	
}
