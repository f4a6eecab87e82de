/*
 * Tests SMS and MMS restore from vMessage files written into a temporary backup tree, and also
 * reading message totals from version.xml alone. msg builds one vMessage with fixed Date, SIM and
 * type fields, and write puts text under the temp root. restore runs a composer for a given type
 * and folder and returns its execute result. rows reads provider columns back in _id order, joined
 * by "|". Stores are registered once per test, so rows from earlier restores stay and later checks
 * have to index past them.
 */
package com.talletia.backup.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talletia.backup.config.ConfigManager;
import com.talletia.backup.listener.BackupListener;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.restore.RestoreComposerFactory;
import com.talletia.standin.DeviceStores;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessageRestoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts onFinish calls over all restores in one test; JUnit makes a new instance for each
     * test, so the count starts at 0 each time.
     */
    private int progress;

    /**
     * The extra text arguments are joined by newlines, which lets a quoted-printable subject
     * continue on a second line after a soft break.
     */
    private static String msg(String tel, String box, String read, String locked, String... text) {
        return "BEGIN:VMSG\nVERSION:1.1\nBEGIN:VCARD\nTEL:" + tel + "\nEND:VCARD\nBEGIN:VBODY\nX-BOX:" + box
                + "\nX-READ:" + read + "\nX-SIMID:1\nX-LOCKED:" + locked
                + "\nX-TYPE:SMS\nDate:2013/05/07 10:23:22\n" + String.join("\n", text) + "\nEND:VBODY\nEND:VMSG\n";
    }

    private void write(String dir, String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), dir + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private int restore(DataType type, File root) {
        RestoreComposer composer = RestoreComposerFactory.create(type, context, root.getPath());
        composer.setListener(new BackupListener() {
            public void onStart(RestoreComposer c) {
            }

            public void onProgress(int state, int p) {
            }

            public void onFinish(RestoreComposer c) {
                progress++;
            }
        });
        composer.prepare();
        return composer.execute();
    }

    /**
     * Each column is read with getString, so numbers come back as text such as "1".
     */
    private List<String> rows(String uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(Uri.parse(uri), columns, null, null, "_id");
        while (c.moveToNext()) {
            String row = c.getString(0);
            for (int i = 1; i < columns.length; i++) {
                row += "|" + c.getString(i);
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }

    @Test
    public void versionFileWithoutBackupXmlGivesMessageTotals() throws Exception {
        write("v", "version.xml", "<NewDataSet><Phone_Manufacturer>ZTE</Phone_Manufacturer>"
                + "<Phone_Version>P1_V1.0</Phone_Version><SMS_NUMBER>31</SMS_NUMBER><MMS_NUMBER>32</MMS_NUMBER></NewDataSet>");
        // Only version.xml is present, so getTotal must come from its SMS_NUMBER and MMS_NUMBER
        // fields, 31 and 32.
        ConfigManager.getInstance().loadVersionInfo(new File(tmp.getRoot(), "v").getPath());
        assertEquals(31, RestoreComposerFactory.create(DataType.SMS, context, tmp.getRoot().getPath()).getTotal());
        assertEquals(32, RestoreComposerFactory.create(DataType.MMS, context, tmp.getRoot().getPath()).getTotal());
        // Loading the file also logs its fields under the tag VersionInfo, for example
        // "Phone_Version: P1_V1.0".
        assertTrue(ShadowLog.getLogsForTag("VersionInfo").stream().anyMatch(l -> l.msg.endsWith("Phone_Version: P1_V1.0")));
    }

    @Test
    public void restoresSmsAndMmsFromVMessageFiles() throws Exception {
        DeviceStores.register();
        // Month 4 is May, because GregorianCalendar counts months from 0. The value is in the
        // default zone, so the parser must read the zoneless Date field in that zone too.
        long ms = new GregorianCalendar(2013, 4, 7, 10, 23, 22).getTimeInMillis();
        String qp = "Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

        File root = tmp.getRoot();
        write("a/Sms", "sms.vmsg", msg("+8613800000000", "INBOX", "READ", "UNLOCKED", "Subject:hello")
                + msg("10086", "SENDBOX", "READ", "UNLOCKED", "Subject:sent")
                + msg("10010", "DRAFT", "UNREAD", "LOCKED", qp + "=E4=BD=A0=E5=A5=BD=", "=E5=90=97"));
        // sms.vmsg holds three messages; by now onFinish must have run four times.
        assertEquals(8193, restore(DataType.SMS, new File(root, "a")));
        assertEquals(4, progress);
        // INBOX, SENDBOX and DRAFT give types 1, 2 and 3. X-READ and X-LOCKED give 1 or 0, and
        // X-SIMID:1 gives sub_id 1. The draft's subject is split by a soft break and decodes to
        // 你好吗.
        assertEquals(Arrays.asList("+8613800000000|hello|" + ms + "|1|1|0|1", "10086|sent|" + ms + "|2|1|0|1",
                "10010|\u4f60\u597d\u5417|" + ms + "|3|0|1|1"),
                rows("content://sms", "address", "body", "date", "type", "read", "locked", "sub_id"));

        // the inbox file with the sent file, when there is no sms.vmsg
        write("b/Sms", "smsinbox_bak.vmsg", msg("1", "INBOX", "READ", "UNLOCKED", "Subject:in"));
        write("b/Sms", "smssend_bak.vmsg", msg("2", "SENDBOX", "READ", "UNLOCKED", "Subject:out"));
        // The three messages from folder a are still in the store, so the two new rows sit at
        // indexes 3 and 4.
        assertEquals(8193, restore(DataType.SMS, new File(root, "b")));
        assertEquals(Arrays.asList("in|1", "out|2"), rows("content://sms", "body", "type").subList(3, 5));

        new File(root, "c/Sms").mkdirs();
        // An Sms folder with no files gives 8197, not the 8193 that the populated folders give.
        assertEquals(8197, restore(DataType.SMS, new File(root, "c")));

        write("a/Mms", "mms.vmsg", msg("+8613800000000", "INBOX", "READ", "UNLOCKED", qp + "hi=0D=0Athere")
                + msg("10086", "SENDBOX", "UNREAD", "LOCKED", "Subject:bye"));
        assertEquals(8193, restore(DataType.MMS, new File(root, "a")));
        // MMS dates are stored in seconds, hence ms / 1000. msg_box is 1 for the inbox message and
        // 2 for the sent one, and sub keeps only "hi", the text before the decoded line break.
        assertEquals(Arrays.asList("1|" + ms / 1000 + "|1|0|hi", "2|" + ms / 1000 + "|0|1|bye"),
                rows("content://mms", "msg_box", "date", "read", "locked", "sub"));
        // Each address row points at its message through msg_id; its type is 137 for the inbox
        // message and 151 for the sent one.
        assertEquals(Arrays.asList("1|+8613800000000|137", "2|10086|151"),
                rows("content://mms/addr", "msg_id", "address", "type"));
        // The body becomes a text/plain part holding the whole decoded text, with =0D=0A turned
        // into CRLF.
        assertEquals(Arrays.asList("1|text/plain|hi\r\nthere", "2|text/plain|bye"),
                rows("content://mms/part", "mid", "ct", "text"));
    }
}
