/*
 * Restores a saved wallpaper image from a RestoreComposer task's backup folder. It looks for
 * "wallpaper.png" and then "wallpaper.jpg", decodes the image to a bitmap and gives it to
 * WallpaperManager. The task's cancel flag is checked before and after decoding, and any decoded
 * bitmap is recycled once restoreWallpaper finishes.
 */
package com.talletia.backup.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.talletia.backup.restore.RestoreComposer;

import java.io.File;

public class WallpaperBackup {
	private Context context;
	private RestoreComposer backupTask = null;

	public WallpaperBackup(RestoreComposer task) {
		backupTask = task;
		context = backupTask.getContext();
	}

	/**
	 * The .png file is preferred. Returns null when neither file exists.
	 */
	private String findWallpaperFile(String wallpaperPath) {
		String wallpaperFile = wallpaperPath + ".png";
		String wallpaperFileJpg = wallpaperPath + ".jpg";
		File filePng = new File(wallpaperFile);
		if (!filePng.exists()) {
			File fileJpg = new File(wallpaperFileJpg);
			if (fileJpg.exists()) {
				wallpaperFile = wallpaperFileJpg;
			} else {
				wallpaperFile = null;
			}
		}
		return wallpaperFile;
	}

	/**
	 * Sets the saved wallpaper image as the current wallpaper.
	 * Returns 8193 when it was set, 8195 when cancelled, 8194 on failure
	 * and 8197 when the backup folder cannot be listed.
	 */
	public int restoreWallpaper() {
		int result = 8193;
		// getPath() is joined with no separator, so it must already end with one for "wallpaper"
		// to land inside the folder.
		String wallpaperPath = backupTask.getPath() + "wallpaper";

		File backupDir = new File(backupTask.getPath());
		// listFiles returns null when the folder is missing or cannot be read.
		File[] files = backupDir.listFiles();
		if (files == null) {
			result = 8197;
			return result;
		}
		Bitmap bitmap = null;
		try {
			String wallpaperFile = findWallpaperFile(wallpaperPath);
			if (backupTask.isCancelled()) {
				result = 8195;
				return result;
			}
			if (wallpaperFile != null) {
				File file = new File(wallpaperFile);
				WallpaperManager manager = WallpaperManager.getInstance(context);
				bitmap = decodeBitmap(file);
				if (bitmap != null) {
					// A second cancel check covers cancellation during the decode. advance() runs
					// before setBitmap, so progress is counted even if setBitmap then throws and
					// the result becomes 8194.
					if (backupTask.isCancelled()) {
						result = 8195;
					} else {
						backupTask.advance();
						manager.setBitmap(bitmap);
					}
				} else {
					result = 8194;
				}
			} else {
				result = 8194;
			}
		} catch (Exception e) {
			result = 8194;
			Log.d("WallpaperBackup", "backupWallpapers failed " + e.getMessage());
		} finally {
			if (bitmap != null) {
				recycleBitmap(bitmap);
			}
		}
		return result;
	}

	public Bitmap decodeBitmap(File wallpaperFile) {
		Bitmap bitmap = null;
		if (wallpaperFile != null && wallpaperFile.exists()) {
			try {
				// A decode that runs out of memory returns null, which restoreWallpaper reports as
				// 8194.
				bitmap = BitmapFactory.decodeFile(wallpaperFile.getPath());
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	public void recycleBitmap(Bitmap bitmap) {
		// The isRecycled check stops a bitmap from being recycled twice.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
