/*
 * Holds backup-wide constants and flags: lengths of fixed strings, the backup data directory under
 * external storage, a default limit, and SDK-version flags that are set once when the class loads.
 */
package com.talletia.backup.util;

import android.os.Build;

public class BackupConfig {
	public static final int CRYPT_LENGTH = "crypt".length();
	public static final int ZIP_CRYPT_LENGTH = ".zip.crypt".length();
	public static final int HIPPO_LENGTH = "hippopotomonstrosesquippedaliophobia"
			.length();
	public static boolean isSdk14Or15 = false;// 表示SDK 版本号是否是14或15

	/**
	 * 表示当前版本号是否为JB 4.1
	 */
	public static boolean isSdk16 = false;

	public final static String backupDataPath = StoragePaths.getSdCardPath()
			+ "/Backup/Data/hippopotomonstrosesquippedaliophobia/";

	public static int defaultLimit = 90;
	static {
		// Build.VERSION.SDK is compared as a string, so each flag is true only for an exact match.
		if (Build.VERSION.SDK.equals("16")) {
			isSdk16 = true;
		} else if (Build.VERSION.SDK.equals("15")
				|| Build.VERSION.SDK.equals("14")) {
			isSdk14Or15 = true;
		} else {
			isSdk14Or15 = false;
		}
	}
	
}
