/*
 * Restores SMS messages from vMessage text files in the backup folder. prepare refreshes
 * SIM-column detection and multi-SIM feature flags. execute opens one or two backup files and
 * passes each to readMessages. readMessages splits the stream into BEGIN:VMSG/END:VMSG blocks and
 * restores each through VMessageRestorer.restoreSms, adding one to count per block against the
 * ConfigManager total. Once any file has been opened, execute refreshes through SmsInteractor
 * after reading, and it sends the final listener.onFinish only on success.
 */
package com.talletia.backup.sms;

import android.content.Context;

import com.talletia.backup.config.ConfigManager;
import com.talletia.backup.config.FeatureConfig;
import com.talletia.backup.db.provider.message.SmsInteractor;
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

public class SmsRestoreComposer extends RestoreComposer {

    String sourcePath = null;

    public SmsRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);

        type = DataType.SMS;
        name = "Sms";
        total = ConfigManager.getInstance().getSmsNumber();
        count = 0;
    }

    /**
     * A failed close is logged and swallowed, so it never replaces the restore result.
     */
    private void closeReader(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                BackupLog.error(e.getMessage());
            }
        }

    }

    /**
     * Reads until end of stream or until result leaves its starting value 8193, skipping lines
     * outside a block. Any exception inside, from the reader or from restoreSms, becomes 8194. For
     * example, three blocks give three restoreSms calls and count 3 if each call returns 8193. The
     * closing listener.onFinish is left to execute.
     */
    private int readMessages(BufferedReader smsReader) {
        int result = 8193;

        try {
            String headline = null;
            String line = null;
            List<String> messageList = null;

            headline = smsReader.readLine();

            while ((headline != null) && (result == 8193)) {
                if (isCancelled()) {
                    result = 8195;
                    break;
                }

                if ("BEGIN:VMSG".equals(headline)) {
                    // listener.onFinish is also called at the start of every block, not only at
                    // the end.
                    listener.onFinish(this);
                    messageList = new LinkedList<String>();
                    line = smsReader.readLine();

                    // A block missing END:VMSG ends at end of stream and is restored with the
                    // lines read so far.
                    while (!(line == null || "END:VMSG".equals(line))) {
                        if (isCancelled()) {
                            result = 8195;
                            break;
                        }

                        messageList.add(line);
                        line = smsReader.readLine();
                    }

                    // count grows after restoreSms whatever it returns. A cancel inside a block
                    // skips its restore and breaks out.
                    if (result == 8193) {
                        result = VMessageRestorer.restoreSms(messageList, context);
                        count++;
                    } else {
                        break;
                    }

                }

                headline = smsReader.readLine();
            }

        } catch (Exception e) {
            BackupLog.error(e.getMessage());
            result = 8194;
        }

        return result;
    }

    @Override
    public boolean prepare() {
        BackupFileUtils.detectSmsSimColumns(context);
        FeatureConfig.getInstance().updateMsimByReflection();
        FeatureConfig.getInstance().updateMsimMarvell();
        FeatureConfig.getInstance().updateRemoteFlag();
        String packageName = context.getPackageName();

        return true;
    }

    @Override
    public int execute() {

        // getPath() is joined directly to the file names, so it must already end with a separator.
        String smsFileName = getPath() + "sms.vmsg";
        String smsReceivedFileName = getPath() + "smsinbox_bak.vmsg";
        String smsSendFileName = getPath() + "smssend_bak.vmsg";
        int result = 8194;
        BufferedReader smsReader = null;
        BufferedReader smsSendReader = null;
        smsReader = FileHelper.openReader(smsFileName);

        // The fallback order is as follows. If sms.vmsg opens, it is read alone. Otherwise
        // smsinbox_bak.vmsg is tried, and if it opens, smssend_bak.vmsg is paired with it. If the
        // inbox file also fails, smssend_bak.vmsg is read alone.
        if (smsReader == null) {
            smsReader = FileHelper.openReader(smsReceivedFileName);
            if (smsReader == null) {
                smsReader = FileHelper.openReader(smsSendFileName);
            } else {
                smsSendReader = FileHelper.openReader(smsSendFileName);
            }
        }

        // 8197 is returned when none of the three files could be opened. No refresh or finish
        // callback happens in that case.
        if (smsReader == null) {
            return 8197;
        }

        count = 0;

        if (smsReader != null) {
            result = readMessages(smsReader);
            closeReader(smsReader);
        }

        if (smsSendReader != null) {
            // The send file is read only if the first file ended with 8193, but it is closed
            // either way.
            if (result == 8193) {
                result = readMessages(smsSendReader);
            }

            closeReader(smsSendReader);
        }

        // The refresh runs after both readers are closed, whether reading ended in 8193, 8194 or
        // 8195.
        SmsInteractor smsInteractor = new SmsInteractor(context);
        smsInteractor.refresh();

        // The final listener.onFinish is sent only when every block restored with 8193.
        if (result == 8193) {
            listener.onFinish(this);
        }

        return result;
    }

    @Override
    public String getModuleName() {
        return "Sms";
    }

}
