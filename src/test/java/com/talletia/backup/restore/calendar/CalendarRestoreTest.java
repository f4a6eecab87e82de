/*
 * Checks calendar restore end to end: each call to restore writes one vCalendar file into a fresh
 * Calendar folder, runs a CALENDAR composer on its parent and returns the composer's count, and
 * the test then reads the events table back. Stores are registered once per test, so events from
 * several restore calls pile up in one table, and the queries sort by start time or by title to
 * fix the order. The cases cover quoted-printable text, date-only, UTC, floating and TZID times,
 * and recurrence rules in both vCalendar 1.0 and 2.0 form.
 */
package com.talletia.backup.restore.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

import com.talletia.backup.listener.BackupListener;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.restore.RestoreComposerFactory;
import com.talletia.standin.DeviceStores;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class CalendarRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The lines are joined with CRLF, and each call makes a new folder, so files from earlier
     * calls are not read again; execute must return 8193 on every call.
     */
    private int restore(String file, String... lines) throws Exception {
        File dir = new File(tmp.newFolder(), "Calendar");
        dir.mkdirs();
        Files.write(new File(dir, file).toPath(), String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8));
        // The composer is given the folder above Calendar, which is the backup root.
        RestoreComposer composer = RestoreComposerFactory.create(DataType.CALENDAR, context, dir.getParent());
        composer.setListener(new BackupListener() {
            public void onStart(RestoreComposer r) {}
            public void onProgress(int state, int progress) {}
            public void onFinish(RestoreComposer r) {}
        });
        composer.prepare();
        assertEquals(8193, composer.execute());
        return composer.getCount();
    }

    @Test
    public void restoresVersion1And2Events() throws Exception {
        DeviceStores.register();
        // The first SUMMARY ends in a soft line break "=", so the bytes of its last character are
        // split over two lines; they must be rejoined before UTF-8 decoding to give "Café 会".
        assertEquals(2, restore("calendar.vcs", "BEGIN:VCALENDAR", "VERSION:1.0", "BEGIN:VEVENT",
                "SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Caf=C3=A9 =E4=BC=", "=9A",
                "DTSTART:20130507T080000Z", "DTEND:20130507T090000Z", "END:VEVENT", "BEGIN:VEVENT",
                "SUMMARY:Holiday", "DTSTART:20130508", "DTEND:20130509", "END:VEVENT", "END:VCALENDAR"));
        assertEquals(1, restore("event_bak.vcal", "BEGIN:VCALENDAR", "VERSION:2.0", "BEGIN:VEVENT",
                "SUMMARY:Standup\\, daily", "DTSTART:20130510T090000", "DTEND:20130510T091500",
                "RRULE:FREQ=DAILY;COUNT=5", "END:VEVENT", "END:VCALENDAR"));

        // Sorted by DTSTART: 2013-05-07 08:00Z, then 2013-05-08, then 2013-05-10, which is the
        // order the checks below walk.
        Cursor c = context.getContentResolver().query(Events.CONTENT_URI, null, null, null, Events.DTSTART);
        assertEquals(3, c.getCount());
        c.moveToNext();
        assertEquals("Caf\u00e9 \u4f1a", c.getString(c.getColumnIndex(Events.TITLE)));
        // 20130507T080000Z is 1367913600000 ms since the epoch, and the DTEND one hour later adds
        // 3600000.
        assertEquals(1367913600000L, c.getLong(c.getColumnIndex(Events.DTSTART)));
        assertEquals(1367917200000L, c.getLong(c.getColumnIndex(Events.DTEND)));
        c.moveToNext();
        assertEquals("Holiday", c.getString(c.getColumnIndex(Events.TITLE)));
        // A date-only DTSTART gives an all-day event at UTC midnight: 2013-05-08 is 1367971200000,
        // with timezone UTC.
        assertEquals(1, c.getInt(c.getColumnIndex(Events.ALL_DAY)));
        assertEquals(1367971200000L, c.getLong(c.getColumnIndex(Events.DTSTART)));
        assertEquals("UTC", c.getString(c.getColumnIndex(Events.EVENT_TIMEZONE)));
        c.moveToNext();
        assertEquals("Standup, daily", c.getString(c.getColumnIndex(Events.TITLE)));
        // A time with neither Z nor TZID is read in the JVM's default zone, so the expected value
        // is computed in that same zone.
        assertEquals(LocalDateTime.of(2013, 5, 10, 9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                c.getLong(c.getColumnIndex(Events.DTSTART)));
        assertEquals("FREQ=DAILY;COUNT=5", c.getString(c.getColumnIndex(Events.RRULE)));
        // A repeating event stores its length as DURATION and leaves DTEND empty, as
        // CalendarContract requires for recurring events; 09:00 to 09:15 is 900 seconds.
        assertEquals("P900S", c.getString(c.getColumnIndex(Events.DURATION)));
        assertNull(c.getString(c.getColumnIndex(Events.DTEND)));
        c.close();
    }

    @Test
    public void readsTimesInTheirTzidAndTurnsVersion1RulesIntoRfc5545() throws Exception {
        DeviceStores.register();
        // 09:00 on 2013-05-10 with TZID=Europe/Berlin is 07:00Z under summer time, which is
        // 1368169200000; the end at 09:30 adds 1800000.
        assertEquals(1, restore("calendar.vcs", "BEGIN:VCALENDAR", "VERSION:2.0", "BEGIN:VEVENT", "SUMMARY:Berlin",
                "DTSTART;TZID=Europe/Berlin:20130510T090000", "DTEND;TZID=Europe/Berlin:20130510T093000", "END:VEVENT",
                "END:VCALENDAR"));
        // vCalendar 1.0 rules: "W1 FR #10" means every week on Friday, ten times; "D2 #5" means
        // every second day, five times. Both must come out in RFC 5545 form.
        assertEquals(2, restore("calendar.vcs", "BEGIN:VCALENDAR", "VERSION:1.0", "BEGIN:VEVENT", "SUMMARY:Weekly",
                "DTSTART:20130510T070000Z", "DTEND:20130510T080000Z", "RRULE:W1 FR #10", "END:VEVENT", "BEGIN:VEVENT",
                "SUMMARY:Daily", "DTSTART:20130511T070000Z", "DTEND:20130511T080000Z", "RRULE:D2 #5", "END:VEVENT",
                "END:VCALENDAR"));

        // Sorted by title: Berlin, then Daily, then Weekly, which is why the daily rule is checked
        // before the weekly one.
        Cursor c = context.getContentResolver().query(Events.CONTENT_URI, null, null, null, Events.TITLE);
        c.moveToNext();
        assertEquals(1368169200000L, c.getLong(c.getColumnIndex(Events.DTSTART)));
        assertEquals(1368171000000L, c.getLong(c.getColumnIndex(Events.DTEND)));
        assertEquals("Europe/Berlin", c.getString(c.getColumnIndex(Events.EVENT_TIMEZONE)));
        c.moveToNext();
        assertEquals("FREQ=DAILY;INTERVAL=2;COUNT=5", c.getString(c.getColumnIndex(Events.RRULE)));
        c.moveToNext();
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=FR;COUNT=10", c.getString(c.getColumnIndex(Events.RRULE)));
        c.close();
    }
}
