package com.talletia.standin;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the wallpaper set through WallpaperManager.setBitmap. Robolectric 4.18.1's own
 * ShadowWallpaperManager names android.app.wallpaper.WallpaperDescription (SDK 36) in its methods,
 * so under SDK 35 WallpaperManager cannot even load with it; tests that set a wallpaper use this
 * one instead through @Config(shadows = WallpaperShadow.class).
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {

	/**
	 * Static, so a test can read the bitmap without reaching the shadow instance. Nothing here
	 * clears it between tests.
	 */
	public static Bitmap wallpaper;

	@Implementation
	protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
		wallpaper = fullImage;
		// Any non-zero id reads as success; the platform returns 0 when setting fails.
		return 1;
	}
}
