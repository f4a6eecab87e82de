/*
 * Restores calendar events from calendar.vcs in the Calendar subdirectory, or from event_bak.vcal
 * if the first is missing. execute opens the file with the encoding that BackupFileUtils detects
 * and hands the reader to parseVcal. parseVcal groups each VEVENT's lines and passes them to the
 * version-1 or version-2 VCalendarParser, counting successes. The listener gets onFinish once at
 * the start and once per successful event, so it must be set before execute.
 */
package com.talletia.backup.restore.calendar;

import android.content.Context;

import com.talletia.backup.config.ConfigManager;
import com.talletia.backup.db.vcard.calendar.VCalendarParser;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class CalendarRestoreComposer extends RestoreComposer {
    public CalendarRestoreComposer(Context context, String path) {
        super(context);
        resetPath(path);
        type = DataType.CALENDAR;
        name = "Calendar";
        // Total is read from ConfigManager rather than counted from the file.
        total = ConfigManager.getInstance().getCalendarCount();
        count = 0;
    }

    /**
     * Each VEVENT is parsed with the most recent VERSION line. Events seen before any VERSION line
     * are skipped. A cancel returns 8195, and a read error 8194.
     */
    private int parseVcal(BufferedReader reader) {
        int version = -1;
        // Requires a non-null listener, since this call sits outside the try; it reports the
        // starting count of 0.
        listener.onFinish(this);
        try {
            String line = reader.readLine();
            while (!isCancelled() && null != line) {
                if (line.equals("VERSION:2.0")) {
                    version = 2;
                } else if (line.equals("VERSION:1.0")) {
                    version = 1;
                } else if (version > 0 && line.equals("BEGIN:VEVENT")) {
                    // 从遇到BEGIN:VEVENT开始就记录当前的vcalendar
                    List<String> record = new LinkedList<String>();
                    // Record lines are those strictly between BEGIN:VEVENT and END:VEVENT. If the
                    // file ends first, the partial record is still parsed.
                    line = reader.readLine();
                    while (!isCancelled() && null != line && !line.equals("END:VEVENT")) {
                        record.add(line);
                        line = reader.readLine();
                    }
                    if (isCancelled()) {
                        break;
                    }
                    try {
                        int ret = version == 2 ? VCalendarParser.parseVersion2(record, context) : VCalendarParser
                                .parseVersion1(record, context);
                        // Only a return of 8193 counts; any other return or a parser exception
                        // skips that event and the scan goes on.
                        if (ret == 8193) {
                            count++;
                            listener.onFinish(this);
                        }
                    } catch (Exception e) {
                        BackupLog.error("qzx--" + e.getMessage());
                    }
                }
                // After a record, this read also steps past the END:VEVENT line.
                line = reader.readLine();
            }
        } catch (Exception e) {
            BackupLog.error(e.getMessage());
            return 8194;
        }
        // A cancel seen in the inner loop breaks out and one seen in the outer loop ends it; both
        // paths arrive here.
        if (isCancelled()) {
            return 8195;
        }
        return 8193;
    }

    @Override
    public boolean prepare() {
        return true;
    }

    @Override
    public int execute() {
        File file = new File(getPath() + "calendar.vcs");
        // The .vcs name is tried first. If neither file exists, 8197 is returned before the
        // listener is contacted.
        if (!file.exists()) {
            file = new File(getPath() + "event_bak.vcal");
            if (!file.exists()) {
                return 8197;
            }
        }

        BufferedReader reader = null;
        try {
            String encoding = BackupFileUtils.detectEncoding(file.getAbsolutePath());
            FileInputStream ins = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(ins, encoding));
        } catch (IOException e) {
            BackupLog.error(e.getMessage());
            return 8194;
        }

        int ret = parseVcal(reader);
        // Close runs after parseVcal returns; a failure to close is printed and does not change
        // the returned value.
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String getModuleName() {
        return "Calendar";
    }
}
