package com.talletia.backup.contact;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.talletia.backup.vcard.contacts.VCardImporter;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;

import java.io.File;

public class ContactRestoreComposer extends RestoreComposer {

    private static String TAG = "ContactRestoreComposer";
    private String vcfFileName = "contact.vcf";
    VCardImporter vcfRestorer = null;

    public ContactRestoreComposer(Context context, String path) {
        super(context);
        type = DataType.PHONEBOOK;
        total = BackupFileUtils.getDataTypeCount(type);
        resetPath(path);
    }

    /**
     * Returns false only when listFiles gives null, as for a missing path or one that is not a
     * directory. An empty folder, or one with no .vcf file, still returns true and leaves
     * vcfFileName unchanged.
     */
    private boolean findVcfFile() {
        boolean bRet = true;
        File[] files = (new File(path)).listFiles();

        if (files != null) {
            int size = files.length;
            for (int i = 0; i < size; i++) {
                String filePath = files[i].getPath();
                // contains matches ".vcf" anywhere in the full path, and the first match in
                // listing order wins.
                if (filePath.contains(".vcf")) {
                    vcfFileName = BackupFileUtils.getFileName(filePath);
                    break;
                }
            }
        } else {
            bRet = false;
        }

        return bRet;
    }

    @Override
    public void reportProgress(int code) {
    	// The null check covers progress reported before execute has created the importer.
    	if(code == 8195 && (vcfRestorer != null)){
    		vcfRestorer.cancel();
    	}
        super.reportProgress(code);
    }

    @Override
    public boolean prepare() {
        return true;
    }

    @Override
    public int execute() {
        Log.d(TAG, "restore compose begin");

        // The importer is created before the folder check, so from here on reportProgress has an
        // importer it can cancel.
        vcfRestorer = new VCardImporter(this);

        if(!findVcfFile()) {
            return 8197;
        }
        
        Uri vCardUri = Uri.parse("file://" + path + vcfFileName);

        return vcfRestorer.importFromUri(vCardUri, 0);
    }

    @Override
    public String getModuleName() {
        return "Contact";
    }

}
