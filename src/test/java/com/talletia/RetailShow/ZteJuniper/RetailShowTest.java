package com.talletia.RetailShow.ZteJuniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.talletia.RetailShow") // the app's clock reads follow the looper clock
public class RetailShowTest {
    /**
     * The top-left pixel of the placeholder images demo1, demo2 and demo10.
     */
    private static final int DEMO1 = 0xffdc2828, DEMO2 = 0xff28a03c, DEMO10 = 0xff2850dc;
    // RetailShowUtil keeps the demo folder of the storage it first saw for the whole JVM, and the
    // play-list sort reads the digits of the path, so every test uses one digit-free folder.
    private static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    private final File demo = new File(SDCARD, "ztedemo");
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Records the scheduled alarms; the test fires them itself.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        demo.mkdirs();
        for (File old : demo.listFiles()) {
            old.delete();
        }
        // RetailShowUtil's static state outlives each test, so it is cleared to make every test
        // start as a first start.
        RetailShowUtil.initialized = false;
        RetailShowUtil.demoCount = 0;
        // AsyncTasks run inline, so decoded images arrive in step with idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Noon of the fixed day, inside the default show time.
        clock("12:00");
    }

    @After
    public void tearDown() {
        // performWipe keeps the settings there (a run as root can write it), and the first start of
        // every later test would restore them. The folder goes too when that leaves it empty.
        new File("/persist/com.talletia.RetailShow_preferences.xml").delete();
        new File("/persist").delete();
    }

    @Test
    public void placeholderMediaIsCopiedAndShownInOrderEveryIntervalLooping() {
        Activity show = start().get();
        // The three placeholders are copied into the emptied folder.
        assertEquals(3, demo.list().length);
        assertEquals(DEMO1, shownColour(show));
        // The checks fall between flips: at 2.5 s, then every 3 s, with the list looping back to
        // DEMO1.
        idle(2500);
        assertEquals(DEMO1, shownColour(show));
        for (int colour : new int[] {DEMO2, DEMO10, DEMO1}) {
            idle(3000);
            assertEquals(colour, shownColour(show));
        }
    }

    @Test
    public void mediaFolderPlaysImagesInNumericOrderAndLeavesOtherFilesOut() throws Exception {
        // Empty files are enough, since only names matter. The digit groups sort a2 before a10 and
        // x12y2 before x12y10, and notes.txt is left out.
        for (String name : new String[] {"a2.png", "a10.png", "a1.jpg", "notes.txt", "x12y10.png", "x12y2.png"}) {
            new File(demo, name).createNewFile();
        }
        // Building the play list needs no activity.
        RetailShowUtil.initSettings(app);
        assertEquals(Arrays.asList(demo + "/a1.jpg", demo + "/a2.png", demo + "/a10.png", demo + "/x12y2.png", demo + "/x12y10.png"),
                Arrays.asList(RetailShowUtil.getPlayList()));
    }

    @Test
    public void videoThePlayerCannotPlaySkipsToNextEntry() throws Exception {
        Files.copy(new File("src/main/assets/ztedemo/demo1.png").toPath(), new File(demo, "v1.png").toPath());
        // Named as a video but holding text, so no player can play it.
        Files.write(new File(demo, "v2.mp4").toPath(), "not a video".getBytes());
        Activity show = start().get();
        idle(3000);
        VideoView video = show.findViewById(R.id.surface_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        // Robolectric's player never reports an error by itself, so the test fires the one a
        // device would give.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(500);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(DEMO1, shownColour(show));
    }

    @Test
    public void sampleSizeIsSmallestPowerOfTwoWithinPixelBound() {
        // Only outWidth and outHeight are read, so no image is decoded.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.outWidth = 4000;
        bounds.outHeight = 3000;
        assertEquals(4, BitmapSampler.computeSampleSize(bounds, -1, 1280 * 720));
        // A bound equal to the full size needs no sampling.
        assertEquals(1, BitmapSampler.computeSampleSize(bounds, -1, 4000 * 3000));
    }

    @Test
    public void touchEndOfShowTimeOrCallStateChangeEndsShow() {
        Activity show = start().get();
        // A single touch down is enough to end the show.
        show.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(show.isFinishing());

        // Two seconds before the default show end, so the end falls inside the next idle.
        clock("21:59:58");
        show = start().get();
        idle(3500);
        assertTrue(show.isFinishing());

        show = start().get();
        // A ringing call alone ends the show; it need not be answered.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(show.isFinishing());
    }

    @Test
    public void withoutLoopPlayShowStopsAtListEnd() {
        // commit, not apply, so the value is written before start reads it.
        prefs.edit().putBoolean("instant_loopplay", false).commit();
        Activity show = start().get();
        // The third image is still showing at 6.5 s; by 9.5 s its time has run out, and no loop
        // follows.
        idle(6500);
        assertFalse(show.isFinishing());
        idle(3000);
        assertTrue(show.isFinishing());
    }

    @Test
    public void bootStartsServiceOnceWarningAcceptedWhichSchedulesButDoesNotShow() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Without accept_warning the boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("accept_warning", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        runStartedService();
        // One alarm, the daily start, and no activity, because a boot start does not show.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void timeSetSchedulesStartAlarmWhichShowsOnlyInShowTimeWithSwitchOn() {
        prefs.edit().putString("showtime_start", "09:30").commit();
        broadcast(Intent.ACTION_TIME_CHANGED);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("09:30", new SimpleDateFormat("HH:mm").format(alarm.triggerAtTime));
        alarms.fireAlarm(alarm);
        // Delivers the alarm's broadcast so that its service start is queued.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertEquals(RetailShowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putBoolean("show_switch", false).commit();
        // Changed preferences affect the show only once loadSettings reads them into AppConfig.
        AppConfig.loadSettings(app);
        broadcast("com.talletia.RetailShow.START_SHOW");
        runStartedService();
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().putBoolean("show_switch", true).commit();
        AppConfig.loadSettings(app);
        // Past the default show end, so the alarm start shows nothing.
        clock("23:00");
        broadcast("com.talletia.RetailShow.START_SHOW");
        runStartedService();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pickTimeStoresTimeShowsItInTitleAndMovesStartAlarm() {
        AppConfig.loadSettings(app);
        // An alarm already exists, so the final count of one shows that it was moved, not added.
        RetailShowUtil.scheduleStartAlarm(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] cases = {{"perform_FR_time", "Factory reset at 13:45"},
                {"showtime_start", "Show starts at 13:45"}, {"showtime_stop", "Show stops at 13:45"}};
        for (String[] keyAndTitle : cases) {
            Preference pref = new Preference(activity);
            RetailShowUtil.pickTime(activity, keyAndTitle[0], "07:00", pref);
            TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // updateTime sets the picker; the positive button then stores the time.
            dialog.updateTime(13, 45);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("13:45", prefs.getString(keyAndTitle[0], null));
            assertEquals(keyAndTitle[1], pref.getTitle());
        }
        // Still one alarm, now at the picked show start.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("13:45", new SimpleDateFormat("HH:mm").format(alarms.peekNextScheduledAlarm().triggerAtTime));
    }

    @Test
    public void lockedSecureKeyguardForFiveMinutesOrFactoryResetTimeWipes() {
        prefs.edit().putBoolean("wipe_data", true).commit();
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        // Secure and locked: the state that counts toward the five-minute wipe.
        keyguard.setIsKeyguardSecure(true);
        keyguard.setKeyguardLocked(true);
        ShadowDevicePolicyManager dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        // One second past noon; the expected backup_time is measured from here.
        long start = clock("12:00:01");
        ActivityController<RetailShowActivity> show = start();
        // 299 s is just under five minutes, so there is no wipe yet.
        idle(299000);
        assertEquals(0, dpm.getWipeCalledTimes());
        idle(4000); // the first flip past five minutes wipes one second later
        assertTrue(show.get().isFinishing());
        assertEquals(1, dpm.getWipeCalledTimes());
        // Expected 450 s after the start, the five minutes plus 150 s, within 3 s.
        assertEquals(start + 300000 + 150000, prefs.getLong("backup_time", 0), 3000);
        assertEquals(TimeZone.getDefault().getID(), prefs.getString("backup_timezone", null));
        // Closes the first activity so the second part starts with a fresh one.
        show.close();

        // Past 19:00, the default reset time, with the device up more than the default one day.
        keyguard.setKeyguardLocked(false);
        prefs.edit().putBoolean("perform_factory_reset", true).commit();
        AppConfig.loadSettings(app);
        clock("19:00");
        start();
        // Covers the first flip and the one-second delay before the wipe.
        idle(4500);
        assertEquals(2, dpm.getWipeCalledTimes());
    }

    @Test
    public void lockDuringTheShowWipesFiveMinutesAfterTheLock() {
        prefs.edit().putBoolean("wipe_data", true).commit();
        AppConfig.loadSettings(app);
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);
        ShadowDevicePolicyManager dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        start();
        idle(60000);
        // The five minutes count from this lock, 60 s into the show, not from the show start.
        keyguard.setKeyguardLocked(true);
        idle(299000);
        assertEquals(0, dpm.getWipeCalledTimes());
        idle(4000);
        assertEquals(1, dpm.getWipeCalledTimes());
    }

    @Test
    public void resetEndsTheShowWithoutPlayingTheNextEntry() throws Exception {
        Files.copy(new File("src/main/assets/ztedemo/demo1.png").toPath(), new File(demo, "v1.png").toPath());
        Files.write(new File(demo, "v2.mp4").toPath(), "not a video".getBytes());
        prefs.edit().putBoolean("perform_factory_reset", true).commit();
        AppConfig.loadSettings(app);
        clock("19:00");
        Activity show = start().get();
        idle(3000);
        assertTrue(show.isFinishing());
        // The video view never became visible, so the next entry was not played.
        assertEquals(View.GONE, show.findViewById(R.id.surface_view).getVisibility());
    }

    @Test
    public void withoutAnyMediaTheShowEnds() throws Exception {
        demo.delete();
        demo.createNewFile(); // no folder, so no placeholder can be copied either
        try {
            assertTrue(start().get().isFinishing());
        } finally {
            // Removes the file so a later setUp can create the folder again.
            demo.delete();
        }
    }

    @Test
    public void radioButtonPreferenceTapChecksItAndTellsTheListener() {
        RadioButtonPreference pref = new RadioButtonPreference(app);
        RadioButtonPreference[] selected = new RadioButtonPreference[1];
        // The one-element array lets the lambda record its argument.
        pref.setClickListener(p -> selected[0] = p);
        // Calls onClick directly, as a tap on the preference would.
        pref.onClick();
        assertTrue(pref.isChecked());
        assertEquals(pref, selected[0]);
    }

    private ActivityController<RetailShowActivity> start() {
        return Robolectric.buildActivity(RetailShowActivity.class).setup();
    }

    /** The colour of the image in view, the front one unless it is faded out; 0 when none is. */
    private static int shownColour(Activity show) {
        ImageView front = show.findViewById(R.id.front);
        // Reads the back view when the front is faded below half.
        ImageView shown = front.getAlpha() >= 0.5f ? front : show.findViewById(R.id.back);
        // Gives 0 when neither view is at least half visible.
        return shown.getAlpha() >= 0.5f ? ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idles the main looper so the receivers run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service start that was asked for, as the system would. */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails when the queued start is not for RetailShowService; a null start throws here.
        assertEquals(RetailShowService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RetailShowService.class, started).create().startCommand(0, 1);
    }

    /** Moves the clock forward to that local time of 2 January 1970, and returns it. */
    private static long clock(String time) {
        // The fixed date keeps every test's clock on one day; only the time of day varies.
        long millis = LocalDateTime.parse("1970-01-02T" + time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        SystemClock.setCurrentTimeMillis(millis);
        return millis;
    }

    private static void idle(long millis) {
        // Advances looper time only; posted tasks due within millis run in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
