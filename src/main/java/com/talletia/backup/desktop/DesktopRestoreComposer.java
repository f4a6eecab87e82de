/*
 * Restores the wallpaper from a backup, read either from a .zip archive or from the Desktop module
 * folder. resetPath picks the mode at construction. In zip mode, execute extracts
 * desktop/wallpaper.png beside the archive, points path at that folder, and lets WallpaperBackup
 * restore it. It then deletes the extracted image.
 */
package com.talletia.backup.desktop;

import android.content.Context;

import com.talletia.backup.wallpaper.WallpaperBackup;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;

import java.io.File;

public class DesktopRestoreComposer extends RestoreComposer {

    private WallpaperBackup wallpaperRestorer;
    boolean fromZip = false;

    public DesktopRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);
        this.type = DataType.FAVORITES;

        // total is set to 1 when the count for this type is non-zero, because a single wallpaper
        // image is restored. Otherwise total is left as it was.
        if (BackupFileUtils.getDataTypeCount(type) != 0) {
            total = 1;
        }

        wallpaperRestorer = new WallpaperBackup(this);
    }

    @Override
    public void resetPath(String path) {
        File file = new File(path);

        // All three checks must hold. Any other path becomes <path>/Desktop/.
        if (file.exists() && file.isFile() && path.endsWith(".zip")) {
            this.path = path;
            fromZip = true;
            return;
        }

        this.path = path + "/" + getModuleName() + "/";
    }

    @Override
    public boolean prepare() {
        return true;
    }

    @Override
    public int execute() {
    	 
        if (fromZip) {
            File file  = new File(path);
            String filePath = file.getParent() + File.separator;
            String wallpaperPath = filePath + "wallpaper.png";
            
            if (!BackupFileUtils.unzipEntry(path, "desktop/" + "wallpaper.png",
            		wallpaperPath)) {
                // If extraction fails, 8194 is returned with path still naming the archive.
                return 8194;
            }
            
            // path is moved to the archive's parent folder before restoreWallpaper runs, and it
            // keeps that value afterwards.
            path = filePath;

            int result = wallpaperRestorer.restoreWallpaper();
            
            File df = new File(wallpaperPath);
            // The extracted image is deleted whatever the restore returned. The delete result is
            // only logged.
            boolean bDel = df.delete();
            BackupLog.debug("bDel:" + bDel);
            
            return result;

        } else {
        	return wallpaperRestorer.restoreWallpaper();
        }
    }

    @Override
    public String getModuleName() {
        return "Desktop";
    }

}
