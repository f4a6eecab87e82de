/*
 * Maps a DataType to a new RestoreComposer subclass, each built with the given context and base
 * path. GALLERY, SMSMMS and NONEAPP have no case and fall to default, so create returns null for
 * them and callers must check. On the first call create also starts a background thread that
 * initializes UserStatistics and sends statistics. Any exception from that setup is printed and
 * swallowed.
 */
package com.talletia.backup.restore;

import android.content.Context;

import com.talletia.backup.config.UserStatistics;
import com.talletia.backup.contact.ContactRestoreComposer;
import com.talletia.backup.callhistory.CallHistoryRestoreComposer;
import com.talletia.backup.desktop.DesktopRestoreComposer;
import com.talletia.backup.mms.MmsRestoreComposer;
import com.talletia.backup.notepad.NotepadRestoreComposer;
import com.talletia.backup.restore.alarm.AlarmRestoreComposer;
import com.talletia.backup.restore.app.AppRestoreComposer;
import com.talletia.backup.restore.browser.BrowserRestoreComposer;
import com.talletia.backup.restore.browser.ZTEBrowserRestoreComposer;
import com.talletia.backup.restore.calendar.CalendarRestoreComposer;
import com.talletia.backup.settings.SettingsRestoreComposer;
import com.talletia.backup.sms.SmsRestoreComposer;

public class RestoreComposerFactory {
    /**
     * Static, so the one-time thread start holds across every composer created in the process.
     */
    static int callCount = 0;
    public static RestoreComposer create(DataType type, Context context, String path) {
        RestoreComposer composer = null;
        
        // The counter only grows inside this branch, so only the first call starts the thread
        if (callCount % 20 == 0) {
            ++callCount;
            new InitThread(context).start();
        }

        // Every composer receives the same path argument; some reinterpret it in their own
        // resetPath, for example as a zip archive.
        switch (type) {
            case PHONEBOOK:
                composer = new ContactRestoreComposer(context, path);
                break;
            case SMS:
                composer = new SmsRestoreComposer(context, path);
                break;
            case MMS:
                composer = new MmsRestoreComposer(context, path);
                break;
            case CALENDAR:
                composer = new CalendarRestoreComposer(context, path);
                break;
            case CALLHISTORY:
                composer = new CallHistoryRestoreComposer(context, path);
                break;
            case BROWSER:
                composer = new BrowserRestoreComposer(context, path);
                break;
            case SETTINGS:
                composer = new SettingsRestoreComposer(context, path);
                break;
            case ALARM:
                composer = new AlarmRestoreComposer(context, path);
                break;
            case NOTES:
                composer = new NotepadRestoreComposer(context, path);
                break;
            case FAVORITES:
                composer = new DesktopRestoreComposer(context, path);
                break;
            case ZTEBROWSER:
                composer = new ZTEBrowserRestoreComposer(context, path);
                break;
            case APPS:
                composer = new AppRestoreComposer(context, path);
                break;
            // GALLERY, SMSMMS and NONEAPP end up here, leaving composer null.
            default:
                break;
        }
        return composer;
    }

    
    /*
     * 初始化环境相关
     */
    private static class InitThread extends Thread {
        Context context;
        public InitThread(Context context) {
            this.context = context;
        }
        @Override
        public void run() {
            initEnvironment(context);
        }
    }
    
    /**
     * Initialization runs before sending; an exception from either step is printed, and the thread
     * then ends.
     */
    private static void initEnvironment(Context context) {
        try {
            UserStatistics.initialize(context);
            UserStatistics.sendStatistics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
