/*
 * Provides small file helpers: opening a buffered reader over an existing file, and creating a
 * directory path. backupDir and rootDir are read from storage paths each time an instance is
 * created.
 */
package com.talletia.backup.file;

import android.os.Environment;

import com.talletia.backup.util.BackupLog;
import com.talletia.backup.util.StoragePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileHelper {
	 private String backupDir = StoragePaths.backupToCloudDir;
	 private String rootDir = Environment.getExternalStorageDirectory().getPath() + "/";
	 
	/**
	 * Returns null when the file does not exist or cannot be opened. Otherwise the caller owns the
	 * reader and must close it; it decodes with the platform default charset.
	 */
	public static BufferedReader openReader(String sInputFile) {
		BufferedReader buf = null;
		File file = new File(sInputFile);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(sInputFile);
				InputStreamReader reader = new InputStreamReader(fis);
				buf = new BufferedReader(reader);
			} catch (IOException e) {
				BackupLog.error(e.getMessage());
			}
		}
		return buf;
	}
	 
	 
	

	/**
	 * mkdirs also creates any missing parents. Its result is only logged, so the returned File can
	 * name a directory that still does not exist.
	 */
	public File createDir(String dir)
	  {
	    File file = new File(dir);
	    if (!file.exists())
	    {
	      boolean bMkdirs = file.mkdirs();
	      BackupLog.debug("bMkdirs:"+bMkdirs);
	    }
	    return file;
	  }
}
