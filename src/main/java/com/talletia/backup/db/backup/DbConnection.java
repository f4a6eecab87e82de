/*
 * Wraps one SQLite database file, opened at construction, created if absent and without localized
 * collators. Every caller gets the same handle back, and callers close it themselves.
 */
package com.talletia.backup.db.backup;

import android.database.sqlite.SQLiteDatabase;

public class DbConnection {
    
	SQLiteDatabase database;
	
	public DbConnection(String name, SQLiteDatabase.CursorFactory factory){
		
		database = SQLiteDatabase.openDatabase(name, factory, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
	}
	
	public SQLiteDatabase getDatabase(){
		
		return database;
		
	}
	
}
