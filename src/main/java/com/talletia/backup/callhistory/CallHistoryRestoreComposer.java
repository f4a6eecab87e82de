/*
 * Restores call history from either a .zip archive or a module folder. The constructor calls
 * resetPath, which picks the mode: an existing .zip file is kept as the path and sets fromZip, and
 * any other path becomes <path>/CallHistory/. execute hands the work to a CallLogBackup restorer.
 * In zip mode it first extracts the CallHistory.db entry beside the archive, points path at that
 * folder, runs the restore, and then deletes the extracted copy.
 */
package com.talletia.backup.callhistory;

import android.content.Context;
import android.util.Log;

import com.talletia.backup.db.backup.CallLogBackup;
import com.talletia.backup.db.backup.DBBackup;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;

import java.io.File;

public class CallHistoryRestoreComposer extends RestoreComposer {

    private static String TAG = "CallHistoryRestoreComposer";
    boolean   fromZip = false;
    private DBBackup dbRestorer;

    public CallHistoryRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);
        this.type = DataType.CALLHISTORY;
        total = BackupFileUtils.getDataTypeCount(type);
        dbRestorer =  new CallLogBackup(this, null);
    }

    @Override
    public void resetPath(String path) {
        File file = new File(path);

        // All three checks must hold. A directory, a missing file or a file without the .zip
        // suffix falls through to the folder layout, so "/sdcard/bk" becomes
        // "/sdcard/bk/CallHistory/".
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
        Log.d(TAG, TAG + " begin");

        if (fromZip) {
            File file = new File(path);
            String filePath = file.getParent() + File.separator;
            String dbFilePath = filePath + dbRestorer.getDbFileName();

            // If extraction fails, 8194 is returned before path is touched, so path still names
            // the archive.
            if (!BackupFileUtils.unzipEntry(path, "callHistory/CallHistory.db", dbFilePath)) {
                return 8194;
                
            }

            // path is switched from the archive to its parent folder before restore runs, and it
            // stays switched after execute returns.
            path = filePath;

            int result = dbRestorer.restore(false);
            File df = new File(dbFilePath);
            // The extracted copy is removed whatever restore returned. The delete outcome is only
            // logged and never changes the returned code.
            boolean bDel = df.delete();
            BackupLog.debug("bDel:" + bDel);
            return result;

        } else {
            return dbRestorer.restore(false);
        }

    }

    @Override
    public String getModuleName() {
        return "CallHistory";
    }

}
