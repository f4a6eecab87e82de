/*
 * Restores bookmarks through a BrowserBookmarkBackup task, using only the directory form of the
 * path; unlike BrowserRestoreComposer it has no zip branch.
 */
package com.talletia.backup.restore.browser;

import android.content.Context;
import android.util.Log;

import com.talletia.backup.db.backup.BrowserBookmarkBackup;
import com.talletia.backup.db.backup.DBBackup;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;

public class ZTEBrowserRestoreComposer extends RestoreComposer {
    private static String TAG = "ZTEBrowserRestoreComposer";
    private DBBackup task;

    public ZTEBrowserRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);
        type = DataType.ZTEBROWSER;
        total = BackupFileUtils.getDataTypeCount(type);
        task = new BrowserBookmarkBackup(this);
    }

    /**
     * Appends a slash, the module name and a slash without checking for an existing separator, so
     * a base ending in "/" yields a double slash.
     */
    @Override
    public void resetPath(String path) {
        this.path = path + "/" + getModuleName() + "/";
    }

    @Override
    public boolean prepare() {
        return true;
    }

    @Override
    public int execute() {
        Log.d(TAG, "ZTEBrowserRestoreComposer begin");
        // Returns the task's restore result unchanged; prepare does no work for this module.
        return task.restore(false);
    }

    @Override
    public String getModuleName() {
        return "ZTEBrowser";
    }
}
