/*
 * Maps a vMessage's properties to the column values of the SMS or MMS store and inserts them
 * through the context's content resolver. restoreSms makes a single row. restoreMms makes the MMS
 * row first, then uses the id from the returned URI to add an address row and a text part row.
 * Both methods share readCommon for the read and locked flags and for the SIM column that
 * FeatureConfig selects, readBox for the box number, readText for the text and parseDate for the
 * time.
 */
package com.talletia.backup.db.provider.message;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.talletia.backup.config.FeatureConfig;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.vcard.VCardUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Writes one vMessage (the lines between BEGIN:VMSG and END:VMSG) into the messaging store.
 * Returns 8193 when the message was written, 8194 when not.
 */
public class VMessageRestorer {

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_URI = Uri.parse("content://mms");

    /**
     * A bad Date line throws ParseException before any insert, so nothing is written for that
     * message.
     */
    public static int restoreSms(List<String> lines, Context context) throws ParseException {
        FeatureConfig config = FeatureConfig.getInstance();
        ContentValues values = readCommon(lines, context, config.getSmsSubId(), config.getSmsSimId(),
                config.getSmsSimIndex(), config.getSmsPhoneId());
        values.put("address", VCardUtils.removeLineStartingWith(lines, "TEL:"));
        values.put("body", readText(lines));
        values.put("date", parseDate(lines));
        values.put("type", readBox(lines));
        values.put("seen", 1);

        // An insert that returns null counts as not written.
        return context.getContentResolver().insert(SMS_URI, values) != null ? 8193 : 8194;
    }

    public static int restoreMms(List<String> lines, Context context) throws ParseException {
        FeatureConfig config = FeatureConfig.getInstance();
        ContentValues values = readCommon(lines, context, config.getMmsSubId(), config.getMmsSimId(),
                config.getMmsSimIndex(), config.getMmsPhoneId());
        String address = VCardUtils.removeLineStartingWith(lines, "TEL:");
        String text = readText(lines);
        int box = readBox(lines);
        values.put("msg_box", box);
        // The MMS store counts seconds, so 1367900000000 ms is stored as 1367900000.
        values.put("date", parseDate(lines) / 1000);
        // Only the first line of the text becomes the subject: "Hi\r\nsee you" gives "Hi". The
        // split with limit 2 returns the whole text when it has no line break, and "" for an empty
        // text.
        values.put("sub", text.split("\r?\n", 2)[0]);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MMS_URI, values);
        if (uri == null) {
            return 8194;
        }
        // If the address or part insert fails, the result is 8194, but the message row inserted
        // above is not removed.
        long id = ContentUris.parseId(uri);

        // The store fills in msg_id / mid from the URI. The sender of a received message is FROM
        // (137), the recipient of any other is TO (151).
        ContentValues addr = new ContentValues();
        addr.put("address", address);
        addr.put("type", box == 1 ? 137 : 151);
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("text", text);

        boolean written = resolver.insert(Uri.parse("content://mms/" + id + "/addr"), addr) != null;
        // The compound &= always evaluates its right side, so the part insert still runs after a
        // failed address insert.
        written &= resolver.insert(Uri.parse("content://mms/" + id + "/part"), part) != null;
        return written ? 8193 : 8194;
    }

    /** Read, locked and, in the SIM column the store has, the converted X-SIMID. */
    private static ContentValues readCommon(List<String> lines, Context context, boolean subId,
            boolean simId, boolean simIndex, boolean phoneId) {
        ContentValues values = new ContentValues();
        values.put("read", "READ".equals(VCardUtils.removeLineStartingWith(lines, "X-READ:")) ? 1 : 0);
        values.put("locked", "LOCKED".equals(VCardUtils.removeLineStartingWith(lines, "X-LOCKED:")) ? 1 : 0);

        // The first true flag wins, in the order sub_id, sim_id, sim_index, phone_id. With none
        // set, no SIM column is written and X-SIMID is not read.
        String simColumn = subId ? "sub_id" : simId ? "sim_id" : simIndex ? "sim_index" : phoneId ? "phone_id" : null;
        if (simColumn != null) {
            String sim = VCardUtils.removeLineStartingWith(lines, "X-SIMID:");
            // Long.parseLong throws NumberFormatException if the converted id is not a number, and
            // nothing here catches it.
            values.put(simColumn, Long.parseLong(BackupFileUtils.convertSimId(sim, context)));
        }
        return values;
    }

    /** X-BOX as the store's box number: inbox 1, sent 2, draft 3, outbox 4. */
    private static int readBox(List<String> lines) {
        // Any value other than the three names, including a missing X-BOX, gives inbox 1.
        String box = VCardUtils.removeLineStartingWith(lines, "X-BOX:");
        if ("SENDBOX".equals(box)) {
            return 2;
        } else if ("DRAFT".equals(box)) {
            return 3;
        } else if ("OUTBOX".equals(box)) {
            return 4;
        }
        return 1;
    }

    private static String readText(List<String> lines) {
        // A quoted-printable Subject is tried first, then a plain "Subject:" line; with neither,
        // the text is "", never null.
        String text = VCardUtils.extractQuotedPrintableValue(lines, "Subject");
        if (text == null) {
            text = VCardUtils.removeLineStartingWith(lines, "Subject:");
        }
        return text == null ? "" : text;
    }

    /** "Date:2013/05/07 10:23:22" in local time, as milliseconds. */
    private static long parseDate(List<String> lines) throws ParseException {
        String date = VCardUtils.removeLineStartingWith(lines, "Date:");
        // The format uses the device's default zone and locale, and a text that does not match it
        // throws ParseException.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date).getTime();
    }
}
