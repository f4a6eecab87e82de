package com.talletia.RetailShow.ZteJuniper;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the files of one folder of the APK's assets to a folder on the device.
 */
public class AssetCopier {
    private final Context context;

    public AssetCopier(Context context) {
        this.context = context;
    }

    /**
     * Copies every file of assetFolder into destFolder, creating destFolder. A failure is logged
     * and ends the copy; files copied before it stay.
     */
    public void copyFolder(String assetFolder, String destFolder) {
        AssetManager assets = context.getAssets();
        // The result of mkdirs is not checked; it is false when the folder already exists, and the
        // copy goes on.
        new File(destFolder).mkdirs();
        try {
            // list gives bare names, so each one is joined to assetFolder before it is opened.
            for (String name : assets.list(assetFolder)) {
                Log.d("AssetCopier", "copy " + assetFolder + "/" + name + " to " + destFolder);
                InputStream in = assets.open(assetFolder + "/" + name);
                // A file of the same name in destFolder is overwritten.
                OutputStream out = new FileOutputStream(new File(destFolder, name));
                byte[] buffer = new byte[4096];
                int count;
                // read returns -1 only at the end and may fill less than the buffer, so only count
                // bytes are written.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                out.close();
            }
        } catch (IOException e) {
            Log.e("AssetCopier", "copy " + assetFolder + " failed", e);
        }
    }
}
