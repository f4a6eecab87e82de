/*
 * Restores notes from either a .zip archive or the Note module folder through a NotepadBackup
 * restorer. resetPath chooses the mode at construction. In zip mode, execute extracts
 * notes/note.db to a file named by the restorer beside the archive, points path at that folder,
 * and runs the restore. It then deletes the extracted copy.
 */
package com.talletia.backup.notepad;

import android.content.Context;
import android.util.Log;

import com.talletia.backup.db.backup.DBBackup;
import com.talletia.backup.db.backup.NotepadBackup;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;

import java.io.File;

public class NotepadRestoreComposer extends RestoreComposer {
    private static String TAG = "NotepadRestoreComposer";
    boolean fromZip = false;

    private DBBackup dbRestorer;

    public NotepadRestoreComposer(Context context, String path) {
        super(context);

        resetPath(path);
        this.type = DataType.NOTES;
        total = BackupFileUtils.getDataTypeCount(type);

        dbRestorer =  new NotepadBackup(this);
    }

    @Override
    public void resetPath(String path) {
        File file = new File(path);

        // All three checks must hold. Otherwise "/sdcard/bk" becomes "/sdcard/bk/Note/".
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

            File file  = new File(path);
            String filePath = file.getParent() + File.separator;
            // The target file name comes from the restorer, not from the zip entry name.
            String dbFilePath = filePath + dbRestorer.getDbFileName();

            // If extraction fails, 8194 is returned with path still naming the archive.
            if (!BackupFileUtils.unzipEntry(path, "notes/note.db", dbFilePath)) {
                return 8194;
            }

            // path is moved to the archive's parent folder before restore runs, and it stays there
            // afterwards.
            path = filePath;

            int result = dbRestorer.restore(false);
            File df = new File(dbFilePath);
            // The extracted database is removed whatever the restore returned. The delete outcome
            // is only logged.
            boolean bDel = df.delete();
            BackupLog.debug("bDel:" + bDel);
            return result;

        } else {
            return dbRestorer.restore(false);
        }

    }

    @Override
    public String getModuleName() {
        return "Note";
    }

}
