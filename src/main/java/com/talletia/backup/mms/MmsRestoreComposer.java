/*
 * Restores MMS messages from vMessage text files in the backup folder. prepare refreshes
 * SIM-column detection and multi-SIM feature flags before any reading. execute opens one or two
 * backup files and passes each to readMessages. readMessages splits the stream into
 * BEGIN:VMSG/END:VMSG blocks and gives each block to VMessageRestorer.restoreMms. count rises once
 * per block handed over and is compared against total, which comes from ConfigManager.
 */
package com.talletia.backup.mms;

import android.content.Context;

import com.talletia.backup.config.ConfigManager;
import com.talletia.backup.config.FeatureConfig;
import com.talletia.backup.db.provider.message.VMessageRestorer;
import com.talletia.backup.file.FileHelper;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MmsRestoreComposer extends RestoreComposer {

    public MmsRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);

        type = DataType.MMS;
        name = "Mms";
        total = ConfigManager.getInstance().getMmsNumber();
        count = 0;
    }

    /**
     * Reads line by line until end of stream or until result leaves its starting value 8193. Lines
     * outside a block are skipped. For example, a file with two blocks calls restoreMms twice and
     * raises count by 2, provided the first call returns 8193. Any exception thrown inside, from
     * the reader or the restore, turns into 8194.
     */
    private int readMessages(BufferedReader mmsReader) {
        int result = 8193;

        try {
            String headline = null;
            String line = null;
            List<String> messageList = null;

            headline = mmsReader.readLine();

            while ((headline != null) && (result == 8193)) {
                if (isCancelled()) {
                    result = 8195;
                    break;
                }

                // listener.onFinish is called at the start of every block, and once more after a
                // clean end of stream.
                if ("BEGIN:VMSG".equals(headline)) {
                    listener.onFinish(this);
                    messageList = new LinkedList<String>();
                    line = mmsReader.readLine();

                    // A block with no END:VMSG still ends at end of stream and is restored with
                    // the lines read so far.
                    while (!(line == null || "END:VMSG".equals(line))) {
                        if (isCancelled()) {
                            result = 8195;
                            break;
                        }

                        messageList.add(line);
                        line = mmsReader.readLine();
                    }

                    // count grows after restoreMms whatever it returns, and the outer loop then
                    // stops unless the result is still 8193.
                    if (result == 8193) {
                        result = VMessageRestorer.restoreMms(messageList, context);
                        count++;
                    } else {
                        // A cancel inside a block skips the restore for that block entirely.
                        break;
                    }
                }

                headline = mmsReader.readLine();
            }

            if (result == 8193) {
                listener.onFinish(this);
            }

        } catch (Exception e) {
            BackupLog.error(e.getMessage());
            result = 8194;
        }

        return result;
    }

    @Override
    public boolean prepare() {
        BackupFileUtils.detectMmsSimColumns(context);
        FeatureConfig.getInstance().updateMsimByReflection();
        FeatureConfig.getInstance().updateMsimMarvell();
        FeatureConfig.getInstance().updateRemoteFlag();
        return true;

    }

    @Override
    public int execute() {

        // getPath() is joined directly to the file names, so it must already end with a separator.
        String mmsFileName = getPath() + "mms.vmsg";
        String mmsReceivedFileName = getPath() + "mmsinbox_bak.vmsg";
        String mmsSendFileName = getPath() + "mmssend_bak.vmsg";
        int result = 8194;
        BufferedReader mmsReader = null;
        BufferedReader mmsSendReader = null;
        mmsReader = FileHelper.openReader(mmsFileName);

        // The fallback order is as follows. If mms.vmsg opens, it is read alone. Otherwise
        // mmsinbox_bak.vmsg is tried, and if it opens, mmssend_bak.vmsg is opened as a second
        // reader. If the inbox file also fails, mmssend_bak.vmsg is read alone.
        if (mmsReader == null) {
            mmsReader = FileHelper.openReader(mmsReceivedFileName);
            if (mmsReader == null) {
                mmsReader = FileHelper.openReader(mmsSendFileName);
            } else {
                mmsSendReader = FileHelper.openReader(mmsSendFileName);
            }
        }

        // 8197 is returned when none of the three files could be opened.
        if (mmsReader == null) {
            return 8197;
        }

        count = 0;

        if (mmsReader != null) {
            result = readMessages(mmsReader);
            try {
                mmsReader.close();
            } catch (IOException e) {
                BackupLog.error(e.getMessage());
            }
        }

        if (mmsSendReader != null) {
            // The send file is read only if the first file finished with 8193, but it is closed in
            // every case.
            if (result == 8193) {
                result = readMessages(mmsSendReader);
            }

            try {
                mmsSendReader.close();
            } catch (IOException e) {
                BackupLog.error(e.getMessage());
            }

        }

        return result;
    }

    @Override
    public String getModuleName() {
        return "Mms";
    }
}
