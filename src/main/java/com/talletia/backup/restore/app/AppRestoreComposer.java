/*
 * Restores apps by installing each file in the App subdirectory whose name ends in "apk". prepare
 * must run before execute, because it fills the list that execute walks and that getTotal reports.
 * Each install goes through the AppRestorer singleton, which receives this composer. execute then
 * reads the install outcome back through getResult.
 */
package com.talletia.backup.restore.app;

import android.content.Context;

import com.talletia.backup.application.AppInfo;
import com.talletia.backup.application.AppRestorer;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppRestoreComposer extends RestoreComposer {
    /**
     * Filled only by scanApks, with each entry wrapping a file's absolute path.
     */
    private List<AppInfo> apks = new ArrayList<AppInfo>();

    public AppRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);
        type = DataType.APPS;
    }

    private void scanApks() {
        apks.clear();
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.getName().endsWith("apk")) {
                    AppInfo apk = new AppInfo();
                    apk.setApkFileName(file.getAbsolutePath());
                    apks.add(apk);
                }
            }
        }
    }

    /**
     * Reports the live list size in place of the stored total, so the value is 0 until prepare has
     * run.
     */
    @Override
    public int getTotal() {
        return apks.size();
    }

    @Override
    public boolean prepare() {
        scanApks();
        total = apks.size();
        return true;
    }

    @Override
    public int execute() {
        notifyStarted();
        int result = 8193;
        for (int i = 0; i < apks.size(); i++) {
            // Cancellation is checked before each install and the flag is cleared when seen, so
            // the next run starts uncancelled.
            if (cancelled) {
                result = 8195;
                cancelled = false;
                break;
            }
            try {
                AppRestorer.getInstance().installApp(apks.get(i), this);
                // The cast requires installApp to have left an Integer in result. The final result
                // is the last install result other than 8193, and stays 8193 only if every install
                // returned it or the list is empty.
                int installResult = (Integer) getResult();
                if (installResult != 8193) {
                    result = installResult;
                }
            } catch (Exception e) {
                result = 8194;
                BackupLog.error("restore pro exception");
                break;
            }
        }

        return result;
    }

    @Override
    public String getModuleName() {
        return "App";
    }
}
