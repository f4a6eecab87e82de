/*
 * Restores alarms through an AlarmBackup task. The backup is either a zip archive or a directory
 * that holds an Alarm subdirectory. For a zip, execute extracts the alarms/alarm.db entry into the
 * archive's folder, points path at that folder and calls restore on the task, which was built with
 * this composer. It then deletes the extracted copy.
 */
package com.talletia.backup.restore.alarm;

import android.content.Context;
import android.util.Log;

import com.talletia.backup.db.backup.AlarmBackup;
import com.talletia.backup.db.backup.DBBackup;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;

import java.io.File;

public class AlarmRestoreComposer extends RestoreComposer {
    private static String TAG = "AlarmRestoreComposer";
    private DBBackup task;
    /**
     * True only when resetPath found an existing file ending in .zip; it selects the branch that
     * execute takes.
     */
    boolean isZipFile = false;

    public AlarmRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);
        type = DataType.ALARM;
        task = new AlarmBackup(this);
        total = BackupFileUtils.getDataTypeCount(type);
    }

    /**
     * Runs from the constructor before type and task are assigned, so it relies only on the path
     * and getModuleName. Base "/b" becomes "/b/Alarm/", while an existing "/b/x.zip" is kept
     * unchanged.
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
        Log.d(TAG, "AlarmRestoreComposer begin");
        
        int result;
        
        if (isZipFile) {
            File file = new File(path);
            // The extracted database goes beside the archive: for "/b/x.zip", dstFile is "/b/"
            // followed by the task's db file name.
            String tempPath = file.getParent() + File.separator;
            
            String dstFile = tempPath + task.getDbFileName();
            String srcFile = "alarms/alarm.db";
            
            boolean ok = BackupFileUtils.unzipEntry(path, srcFile, dstFile);
            if (!ok) {
                // 解压缩失败
                result = 8194;
            } else {
                // Path now names the archive's folder, ending in a separator, and no longer names
                // the zip.
                path = tempPath;
                result = task.restore(false);
                // The extracted copy is removed whatever restore returned; the delete outcome is
                // only logged.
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
        return "Alarm";
    }
}
