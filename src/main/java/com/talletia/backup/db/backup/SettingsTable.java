/*
 * Holds one named group of settings keys and the provider URI they are restored into.
 * SettingsBackup builds two of these at class load and reads uri and keys directly.
 */
package com.talletia.backup.db.backup;

import java.util.ArrayList;

class SettingsTable {

	public SettingsTable(String name, String uri, ArrayList<String> keys) {
		
		this.name = name;
		this.uri = uri;
		this.keys = keys;
		
	}
	
	public String name;
	public String uri;
	public ArrayList<String> keys = null;
}
