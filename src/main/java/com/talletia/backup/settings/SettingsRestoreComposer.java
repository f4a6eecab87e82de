/*
 * Restores system settings through SettingsBackup, from either a .zip archive or the Setting
 * module folder. resetPath chooses the mode at construction. In zip mode, execute extracts
 * settings/settings.db beside the archive, points path at that folder, restores, and deletes the
 * extracted file. In folder mode, it first checks that the folder can be listed.
 */
package com.talletia.backup.settings;

import android.content.Context;

import com.talletia.backup.db.backup.SettingsBackup;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;

import java.io.File;

public class SettingsRestoreComposer extends RestoreComposer {

    private SettingsBackup settingsRestorer = null;
    boolean fromZip = false;

    public SettingsRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);

        // The restorer is built before total is set, because total is read from its table count.
        settingsRestorer = new SettingsBackup(this);
        this.type = DataType.SETTINGS;
        // total becomes the restorer's table count only when the data type count is non-zero.
        // Otherwise it keeps its earlier value.
        if(BackupFileUtils.getDataTypeCount(type)!=0){
        	total = settingsRestorer.getTableCount();
        }
        
    }

    @Override
    public void resetPath(String path) {
        File file = new File(path);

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
        	int result;
            File file = new File(path);
            String filePath = file.getParent() + File.separator;
            String dbPath = filePath + "settings.db";
            
            // If extraction fails, result is 8194 and path still names the archive.
            if(BackupFileUtils.unzipEntry(path, "settings/settings.db", dbPath)){
            	path = filePath;
            	result = settingsRestorer.restore();
            	File df = new File(dbPath);
            	// The extracted database is deleted whatever restore returned. The delete outcome
            	// is only logged.
            	boolean bDel = df.delete();
            	BackupLog.debug("bDel:" + bDel);
            }else{
            	 result = 8194;
            }
        	
        	return result;
        } else {
        	   // nothing to restore when the module folder can't be listed
        	   File dir = new File(getPath());
        	   // listFiles is null when the folder is missing or is not a directory. An empty
        	   // folder passes this check, and restore still runs.
        	   if (dir.listFiles()== null) {
        		   return  8197;
        	   }
            return settingsRestorer.restore();
        }

    }

    @Override
    public String getModuleName() {
        return "Setting";
    }

}
