/*
 * Restores browser bookmarks through a BookmarkBackup task, reading either a zip archive or a
 * Browser subdirectory. In the zip case, execute extracts the browser/bookmark.db entry into the
 * archive's folder, switches path to that folder, restores and then deletes the extracted file.
 * Otherwise the task restores directly from the directory path.
 */
package com.talletia.backup.restore.browser;

import android.content.Context;
import android.util.Log;

import com.talletia.backup.db.backup.BookmarkBackup;
import com.talletia.backup.db.backup.DBBackup;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;

import java.io.File;

public class BrowserRestoreComposer extends RestoreComposer {
    private static String TAG = "BrowserRestoreComposer";
    private DBBackup task;
    /**
     * Set only when the constructor's path names an existing .zip file; it chooses the extraction
     * branch in execute.
     */
    boolean isZipFile = false;

    public BrowserRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);
        type = DataType.BROWSER;
        total = BackupFileUtils.getDataTypeCount(type);
        task = new BookmarkBackup(this);
    }

    /**
     * An existing "/b/x.zip" is kept as given; any other base "/b" becomes "/b/Browser/".
     */
    @Override
    public void resetPath(String path) {
        File tempfile = new File(path);
        if (tempfile.exists() && tempfile.isFile() && path.endsWith(".zip")) {
            this.path = path;
            isZipFile = true;
        } else {
            this.path = path + "/" + getModuleName() + "/";
        }
    }

    @Override
    public boolean prepare() {
        return true;
    }

    @Override
    public int execute() {
        Log.d(TAG, "BrowserRestoreComposer begin");
        
        int result;
        
        if (isZipFile) {
            File file = new File(path);
            String tempPath = file.getParent() + File.separator;
            
            // For "/b/x.zip", dstFile is "/b/" plus the task's db file name.
            String dstFile = tempPath + task.getDbFileName();
            String srcFile = "browser/bookmark.db";
            
            boolean ok = BackupFileUtils.unzipEntry(path, srcFile, dstFile);
            if (!ok) {
                // 解压缩失败
                result = 8194;
            } else {
                // The path is switched to the archive's folder before restore is called on the
                // task, which was built with this composer.
                path = tempPath;
                result = task.restore(false);
                // The extracted file is deleted after restore whatever its result; only the delete
                // outcome is logged.
                boolean bDel = new File(dstFile).delete();
                BackupLog.debug("bDel:" + bDel);
            }
        } else {
            result = task.restore(false);
        }
        
        return result;
    }

    @Override
    public String getModuleName() {
        return "Browser";
    }
}
