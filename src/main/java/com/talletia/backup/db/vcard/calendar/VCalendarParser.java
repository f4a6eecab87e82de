package com.talletia.backup.db.vcard.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.talletia.backup.util.BackupLog;
import com.talletia.backup.vcard.VCardUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes one VEVENT, given as its lines between BEGIN:VEVENT and END:VEVENT, into the first
 * calendar of the calendar store. Returns 8193 when the event was written, 8194 when not.
 */
public class VCalendarParser {

    /** vCalendar 1.0: text values may be quoted-printable UTF-8. */
    public static int parseVersion1(List<String> lines, Context context) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, text1(lines, "SUMMARY"));
        values.put(Events.DESCRIPTION, text1(lines, "DESCRIPTION"));
        values.put(Events.EVENT_LOCATION, text1(lines, "LOCATION"));
        return insert(lines, values, context);
    }

    /** iCalendar 2.0: folded lines are joined and text escapes undone. */
    public static int parseVersion2(List<String> lines, Context context) {
        for (int i = lines.size() - 1; i > 0; i--) {
            String line = lines.get(i);
            if (line.startsWith(" ") || line.startsWith("\t")) {
                lines.set(i - 1, lines.get(i - 1) + line.substring(1));
                lines.remove(i);
            }
        }
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, text2(lines, "SUMMARY"));
        values.put(Events.DESCRIPTION, text2(lines, "DESCRIPTION"));
        values.put(Events.EVENT_LOCATION, text2(lines, "LOCATION"));
        return insert(lines, values, context);
    }

    private static String text1(List<String> lines, String name) {
        String value = VCardUtils.extractQuotedPrintableValue(lines, name + ";");
        return value != null ? value : value(lines, name);
    }

    private static String text2(List<String> lines, String name) {
        String value = value(lines, name);
        return value == null ? null : value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",")
                .replace("\\;", ";").replace("\\\\", "\\");
    }

    /** Removes the first line of the property (name then ':' or ';') and returns its value. */
    private static String value(List<String> lines, String name) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith(name + ":") || line.startsWith(name + ";")) {
                lines.remove(i);
                return line.substring(line.indexOf(':') + 1);
            }
        }
        return null;
    }

    /** A DATE value (no time) is UTC midnight, a trailing Z is UTC, any other value local time. */
    private static long millis(String value) throws ParseException {
        boolean date = value.indexOf('T') < 0;
        SimpleDateFormat format = new SimpleDateFormat(date ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.US);
        if (date || value.endsWith("Z")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.parse(value).getTime();
    }

    /**
     * Adds times, rule and calendar to the values and inserts the event. A recurring event gets a
     * DURATION instead of DTEND, as the calendar provider requires.
     */
    private static int insert(List<String> lines, ContentValues values, Context context) {
        String start = value(lines, "DTSTART");
        String end = value(lines, "DTEND");
        String rrule = value(lines, "RRULE");
        boolean allDay = start.indexOf('T') < 0;
        try {
            long dtstart = millis(start);
            values.put(Events.DTSTART, dtstart);
            values.put(Events.ALL_DAY, allDay ? 1 : 0);
            values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
            if (rrule != null) {
                values.put(Events.RRULE, rrule);
                long seconds = end == null ? 0 : (millis(end) - dtstart) / 1000;
                values.put(Events.DURATION, allDay ? "P" + seconds / 86400 + "D" : "P" + seconds + "S");
            } else if (end != null) {
                values.put(Events.DTEND, millis(end));
            }
        } catch (ParseException e) {
            BackupLog.error(e.getMessage());
            return 8194;
        }

        Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, new String[] {
                Calendars._ID
        }, null, null, null);
        boolean found = cursor.moveToFirst();
        if (found) {
            values.put(Events.CALENDAR_ID, cursor.getLong(0));
        }
        cursor.close();
        return found && context.getContentResolver().insert(Events.CONTENT_URI, values) != null ? 8193 : 8194;
    }
}
