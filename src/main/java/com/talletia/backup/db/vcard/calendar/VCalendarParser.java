package com.talletia.backup.db.vcard.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.talletia.backup.util.BackupLog;
import com.talletia.backup.vcard.VCardUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes one VEVENT, given as its lines between BEGIN:VEVENT and END:VEVENT, into the first
 * calendar of the calendar store. Returns 8193 when the event was written, 8194 when not.
 */
public class VCalendarParser {

    /** The vCalendar 1.0 rule frequencies, with the RFC 5545 FREQ and BY part of each. */
    private static final String[] FREQUENCIES = { "D", "W", "MD", "MP", "YM", "YD" };
    /**
     * Matched by index with FREQUENCIES; MD and MP both map to MONTHLY.
     */
    private static final String[] FREQ = { "DAILY", "WEEKLY", "MONTHLY", "MONTHLY", "YEARLY", "YEARLY" };
    /**
     * D has no BY part, so rfc5545Rule drops its other tokens.
     */
    private static final String[] BY = { null, "BYDAY", "BYMONTHDAY", "BYDAY", "BYMONTH", "BYYEARDAY" };

    /** vCalendar 1.0: text values may be quoted-printable UTF-8, the rule is in the 1.0 grammar. */
    public static int parseVersion1(List<String> lines, Context context) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, text1(lines, "SUMMARY"));
        values.put(Events.DESCRIPTION, text1(lines, "DESCRIPTION"));
        values.put(Events.EVENT_LOCATION, text1(lines, "LOCATION"));
        String rrule = value(lines, "RRULE");
        if (rrule != null) {
            // The converted rule is appended to the end of lines, so insert reads it back as
            // RRULE.
            lines.add("RRULE:" + rfc5545Rule(rrule));
        }
        return insert(lines, values, context);
    }

    /** iCalendar 2.0: folded lines are joined and text escapes undone. */
    public static int parseVersion2(List<String> lines, Context context) {
        for (int i = lines.size() - 1; i > 0; i--) {
            String line = lines.get(i);
            if (line.startsWith(" ") || line.startsWith("\t")) {
                // Only the first space or tab of the continuation line is dropped.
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
        // A line that is not quoted-printable falls back to the plain value.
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
        String line = property(lines, name);
        // The value starts after the first colon, so any later colons stay in the value.
        return line == null ? null : line.substring(line.indexOf(':') + 1);
    }

    /** Removes the first line of the property (name then ':' or ';') and returns it whole. */
    private static String property(List<String> lines, String name) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith(name + ":") || line.startsWith(name + ";")) {
                lines.remove(i);
                return line;
            }
        }
        return null;
    }

    /** The zone of the property's TZID parameter when TimeZone knows it, else the device's zone. */
    private static TimeZone zone(String property) {
        // The parameters are the part before the first colon, split at ';'; the first entry is the
        // property name.
        for (String parameter : property.substring(0, property.indexOf(':')).split(";")) {
            if (parameter.startsWith("TZID=")) {
                String id = parameter.substring(5).replace("\"", "");
                // getTimeZone returns GMT for an unknown ID, so comparing IDs tells a known zone
                // from that fallback.
                if (TimeZone.getTimeZone(id).getID().equals(id)) {
                    return TimeZone.getTimeZone(id);
                }
            }
        }
        return TimeZone.getDefault();
    }

    /**
     * A DATE value (no time) is UTC midnight, a trailing Z is UTC, any other value a time of the
     * property's zone.
     */
    private static long millis(String property) throws ParseException {
        String value = property.substring(property.indexOf(':') + 1);
        // Any 'T' in the value marks a date-time; 20131231 alone is a DATE.
        boolean date = value.indexOf('T') < 0;
        SimpleDateFormat format = new SimpleDateFormat(date ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.US);
        // The pattern has no Z; parse stops before it, and the zone set here makes the value UTC.
        format.setTimeZone(date || value.endsWith("Z") ? TimeZone.getTimeZone("UTC") : zone(property));
        return format.parse(value).getTime();
    }

    /**
     * A vCalendar 1.0 rule, such as "W1 FR #10" or "MP1 1+ MO 20131231T000000Z", in its RFC 5545
     * form. #n counts the repeats, #0 repeats for ever, and with neither #n nor an end date the 1.0
     * default of #2 holds. For MP each weekday takes the occurrences (1+ first, 1- last) before it.
     * A rule in no 1.0 form is kept as written.
     */
    private static String rfc5545Rule(String rule) {
        String[] tokens = rule.trim().split("\\s+");
        // Strips the interval digits: W1 gives W, MP12 gives MP.
        String frequency = tokens[0].replaceAll("\\d+$", "");
        int kind = Arrays.asList(FREQUENCIES).indexOf(frequency);
        // An unknown frequency, or one with no interval such as a bare W, keeps the rule as
        // written.
        if (kind < 0 || frequency.length() == tokens[0].length()) {
            return rule;
        }
        // The 1.0 default when the rule names neither a count nor an end date.
        String end = ";COUNT=2";
        List<String> by = new ArrayList<String>();
        List<String> occurrences = new ArrayList<String>();
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i];
            // 3+ is the third from the start, 3- the third from the end, LD the last day
            String number = token.equals("LD") ? "-1" : token.endsWith("-") ? "-" + token.replace("-", "")
                    : token.replace("+", "");
            // A later #n or end date overwrites an earlier one, so the last one wins.
            if (token.startsWith("#")) {
                end = token.equals("#0") ? "" : ";COUNT=" + token.substring(1);
            } else if (token.matches("\\d{8}T\\d{6}Z?")) {
                end = ";UNTIL=" + token;
            } else if (kind == 3 && number.matches("-?\\d+")) {
                // An occurrence that follows a weekday starts a new group, so 1+ MO 2- FR gives
                // 1MO,-2FR, while 1+ 2+ MO gives 1MO,2MO.
                if (!tokens[i - 1].matches("\\d+[+-]?")) {
                    occurrences.clear();
                }
                occurrences.add(number);
            } else if (kind == 3) {
                for (String occurrence : occurrences) {
                    by.add(occurrence + token);
                }
                // A weekday with no occurrence before it is kept bare.
                if (occurrences.isEmpty()) {
                    by.add(token);
                }
            } else if (kind > 0) {
                by.add(number);
            }
        }
        // Example: W1 FR #10 gives FREQ=WEEKLY;INTERVAL=1;BYDAY=FR;COUNT=10, and #0 leaves both
        // COUNT and UNTIL off.
        return "FREQ=" + FREQ[kind] + ";INTERVAL=" + tokens[0].substring(frequency.length())
                + (by.isEmpty() ? "" : ";" + BY[kind] + "=" + TextUtils.join(",", by)) + end;
    }

    /**
     * Adds times, rule and calendar to the values and inserts the event. A recurring event gets a
     * DURATION instead of DTEND, as the calendar provider requires.
     */
    private static int insert(List<String> lines, ContentValues values, Context context) {
        // DTSTART must be present, because start is dereferenced below; these three lines are
        // taken out of lines.
        String start = property(lines, "DTSTART");
        String end = property(lines, "DTEND");
        String rrule = value(lines, "RRULE");
        // a DATE value has no 'T' after the colon
        boolean allDay = start.indexOf('T', start.indexOf(':')) < 0;
        try {
            long dtstart = millis(start);
            values.put(Events.DTSTART, dtstart);
            values.put(Events.ALL_DAY, allDay ? 1 : 0);
            // All-day events are stored in UTC, matching the UTC midnight that millis gives them.
            values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : zone(start).getID());
            if (rrule != null) {
                values.put(Events.RRULE, rrule);
                // With no DTEND the duration is zero. All-day durations are whole days: 172800 s
                // gives P2D, and part of a day is dropped.
                long seconds = end == null ? 0 : (millis(end) - dtstart) / 1000;
                values.put(Events.DURATION, allDay ? "P" + seconds / 86400 + "D" : "P" + seconds + "S");
            } else if (end != null) {
                values.put(Events.DTEND, millis(end));
            }
        } catch (ParseException e) {
            BackupLog.error(e.getMessage());
            return 8194;
        }

        // No selection or sort order is given, so the event goes to whichever calendar row comes
        // first.
        Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, new String[] {
                Calendars._ID
        }, null, null, null);
        boolean found = cursor.moveToFirst();
        if (found) {
            values.put(Events.CALENDAR_ID, cursor.getLong(0));
        }
        cursor.close();
        // With no calendar at all the result is 8194 and nothing is inserted.
        return found && context.getContentResolver().insert(Events.CONTENT_URI, values) != null ? 8193 : 8194;
    }
}
