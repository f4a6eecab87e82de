/*
 * Supplies storage locations: the external storage root, data directories, a temporary
 * cloud-backup directory under external storage, and two lists of relative directories for backup
 * data and apps. Paths built from external storage are fixed once, when the class loads, and the
 * lists are filled once by the static block.
 */
package com.talletia.backup.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class StoragePaths {

	private static String packageDataDir = "/data/data/com.talletia.backup.cdsj/";
	/**
	 * Static fields initialise in textual order, so tempDir is set before backupToCloudDir reads
	 * it.
	 */
	private static final String tempDir = getExternalStoragePath() + File.separator
			+ "temporary";
	public final static String backupToCloudDir = tempDir + File.separator
			+ "backup2ZCloudDisk";

	/**
	 * The list reference is final, but its contents can still be changed by any caller.
	 */
	public final static ArrayList<String> backupDataDirs = new ArrayList<String>();

	public final static ArrayList<String> backupAppDirs = new ArrayList<String>();

	
	public final static String getExternalStoragePath() {
		return Environment
				.getExternalStorageDirectory().getAbsolutePath();
	}

	public final static String getDataRoot() {
		return "/data/data/";
	}

	public final static String getPackageDataDir() {
		return packageDataDir;
	}

	/**
	 * Returns the same path as getExternalStoragePath.
	 */
	public final static String getSdCardPath() {
		return Environment
				.getExternalStorageDirectory().getAbsolutePath();
	}


	static {
		backupDataDirs.add("/backup/Data/");
		backupDataDirs.add("/.backup/Data/");
		backupDataDirs.add("/OKB/BackUp/Data/");
		backupDataDirs.add("/ZTE/BackUp/Data/");
		backupDataDirs.add("/OneKeyBackup/BackUp/Data/");
		backupDataDirs.add("/.backup/");
		backupAppDirs.add("/backup/App/");
		backupAppDirs.add("/ZTE/BackUp/App/");
		backupAppDirs.add("/.backup/App/");
	}

}
