/*
 * Runs a full-screen retail demo through a playlist of images and videos, with the shared position
 * held in RetailShowUtil.demoCount. onResume calls startPlayback, which starts the image flipper
 * or plays a video. A Handler timer (advanceRunnable) and the video completion or error callbacks
 * both call advanceToNext. That method moves the position, checks the wipe and factory-reset
 * limits and the show time, then shows the next entry. Images use two stacked views that swap
 * roles by inverting their alphas, while a background task decodes the upcoming image into the
 * hidden view.
 */
package com.talletia.RetailShow.ZteJuniper;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Acts as the VideoView's completion, error and prepared listener, set in playCurrentVideo.
 */
public class RetailShowActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Used only inside onResume, where it is acquired, released at once and cleared.
     */
    private PowerManager.WakeLock wakeLock;
    private final String logTag = "RetailShowActivity";
    /**
     * Paths of the media to show, indexed by RetailShowUtil.demoCount; playCurrentVideo rebuilds
     * it when a video file is missing.
     */
    private String[] playList;
    /**
     * Two stacked ImageViews; getHiddenViewIndex reads view 0's alpha to tell which of them is
     * hidden.
     */
    private View[] flipViews;
    private VideoView videoView;
    private KeyguardManager keyguardManager;
    private DisplayMetrics displayMetrics;
    private TelephonyManager telephonyManager;
    /**
     * Last call state seen; the listener finishes the activity on any change from this value.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Wall-clock ms when a secure locked keyguard was first seen; 0 means the wipe timer hasn't
     * started.
     */
    private long wipeTimerStart = 0;
    /**
     * True once beginFlipping has loaded the first images. A switch to video clears it, so the
     * next image entry reloads both views.
     */
    private boolean flipperReady = false;
    /**
     * Set by startPlayback; only after that does the navigation bar reappearing end the activity.
     */
    private boolean playbackStarted = false;
    /**
     * Created by startAdvanceTimer and set to null by stopAndHideViews, so scheduleAdvance may run
     * only while the timer is active.
     */
    private Handler handler = null;
    /**
     * Wall-clock ms of the last advance; advanceRunnable measures the interval from here.
     */
    private long lastAdvanceTime;

    /**
     * If the runnable fires early it reposts itself for the time left. For example, with
     * galleryInterval 5 and 3200 ms elapsed, it waits another 5000 − 3200 = 1800 ms. Otherwise it
     * reschedules a full interval, flips the views and advances.
     */
    Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - lastAdvanceTime;
            if (elapsed < AppConfig.galleryInterval * 1000) {
                Log.d(logTag, " elapsed " + elapsed + " waiting...");
                scheduleAdvance(AppConfig.galleryInterval * 1000 - elapsed);
            } else {    // past the threshold, go to next image
                Log.d(logTag, " runnext ");
                // This post is made before the flip; a following beginFlipping replaces it, and
                // stopAndHideViews removes it.
                scheduleAdvance(AppConfig.galleryInterval * 1000);
                // The flip runs before demoCount is incremented. Its end action's loadNextImage
                // runs only after the 300 ms animation, when the position has already moved, so it
                // preloads the entry after the new one.
                flipToOther();
                lastAdvanceTime = currentTime;
                advanceToNext();
            }
        }
    };


    //need to check this for calls
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(logTag, "onCallStateChanged");
            Log.d(logTag, "state = " + state + " mbCalling = " + callState);
            switch (state) {
                default:
                    // Any state different from the last one finishes the activity, including a
                    // return to idle. The first report, which matches the state read in onCreate,
                    // does nothing.
                    if (state != callState) {
                        callState = state;
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Decodes one playlist image off the UI thread and shows it in one of the two flip views;
     * params are {view index, playlist index}.
     */
    private class PhotoLoadTask extends AsyncTask<Integer, Integer, Bitmap> {
        private int viewIndex = 0;

        @Override
        protected Bitmap doInBackground(Integer... params) {
            return decodeBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; a null result from a failed decode is still set, which leaves
            // the view empty.
            showBitmap(result);
        }

        protected Bitmap decodeBitmap(Integer... params) {
            Bitmap res = null;

            if (params != null) {
                Log.d(logTag, "PhotoLoadTask " + params[0] + " pos = " + params[1]);
                viewIndex = params[0].intValue();
                // The playlist index must be in range; callers pass demoCount or (demoCount + 1)
                // modulo the list length.
                String nextFile = playList[params[1]];
                res = loadScaledBitmap(nextFile);
            }

            return res;
        }

        protected void showBitmap(Bitmap bitmap) {
            ImageView viewToUpdate = (ImageView) flipViews[viewIndex];
            // The old bitmap is recycled before it is replaced, so its memory is freed at once.
            recycleImage(viewToUpdate);
            viewToUpdate.setImageBitmap(bitmap);
            viewToUpdate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes the file twice. The first pass reads only its bounds, and BitmapSampler uses them
     * with the screen's pixel count (for example 720 × 1280 = 921600) to pick a sample size. The
     * second pass decodes the pixels through a file descriptor. Returns null if opening or
     * decoding fails.
     */
    private Bitmap loadScaledBitmap(String path) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = BitmapSampler.computeSampleSize(options, -1,
                displayMetrics.heightPixels * displayMetrics.widthPixels);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;
        Log.d(logTag, "getImage  " + path);

        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(path);
            // Errors are printed and swallowed, so the method returns null and the target view
            // ends up empty.
            bitmap = BitmapFactory.decodeFileDescriptor(
                    inStream.getFD(), null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not decoding succeeded.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        if (bitmap != null) {
            Log.d(logTag, " getbmp " + bitmap + " height= "
                    + bitmap.getHeight() + " width = "
                    + bitmap.getWidth());
        }
        return bitmap;
    }

    /**
     * Removing first keeps at most one advance pending, so repeated calls replace the timer rather
     * than stack it; handler must be non-null here.
     */
    private void scheduleAdvance(long delay) {
        handler.removeCallbacks(advanceRunnable);
        handler.postDelayed(advanceRunnable, delay);
    }

    /**
     * Frees the bitmap the view shows. The drawable is cast to BitmapDrawable, so the views must
     * hold only bitmaps set by this class. A bitmap that is already recycled is skipped, so a
     * second call does nothing.
     */
    private void recycleImage(ImageView imageView) {
        if (imageView != null) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                Bitmap oldBitmap = drawable.getBitmap();
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    Log.d(logTag, "releaseImg " + oldBitmap);
                    oldBitmap.recycle();
                }
            }
        }
    }

    /**
     * Preloads the entry after the current one, wrapping to 0 at list end, into the hidden view,
     * which the next flip turns into the shown one. Videos are not preloaded.
     */
    private void loadNextImage() {
        // For example, with 4 entries and demoCount 3 the next is (3 + 1) % 4 = 0. When that entry
        // is a video nothing loads and the hidden view keeps its old bitmap.
        int index = (RetailShowUtil.demoCount + 1) % playList.length;
        if (RetailShowUtil.isImageFile(playList[index])) {
            Log.d(logTag, "start loadnext " + playList[index]);
            new PhotoLoadTask().execute(new Integer[]{getHiddenViewIndex(), index});
        }
    }

    /**
     * On first entry the current image goes into the shown view and the next image into the
     * hidden view, then the timer starts.
     */
    private void beginFlipping() {
        // load next image;
        if (flipperReady) {
            // onPause hid the views, and their images are still set.
            flipViews[0].setVisibility(View.VISIBLE);
            flipViews[1].setVisibility(View.VISIBLE);
            // Restarting the timer resets lastAdvanceTime, so the current image gets a full
            // interval.
            startAdvanceTimer();
        } else {
            Log.d(logTag, "initFlipper ");
            flipperReady = true;
            // Images are always shown in portrait, because playCurrentVideo may have switched to
            // landscape.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            videoView.setVisibility(View.GONE);
            // load first and second image;
            new PhotoLoadTask().execute(new Integer[]{1 - getHiddenViewIndex(), RetailShowUtil.demoCount});
            // The current image goes to the shown view (1 minus the hidden index) and
            // loadNextImage fills the hidden one; since they target different views, the two
            // decodes may finish in either order.
            startAdvanceTimer();
            loadNextImage();
        }
    }

    private int getHiddenViewIndex() {
        // Index 0 is returned when view 0 is faded below half alpha; flips swap alphas between 0
        // and 1, so this tells which view is hidden.
        float alpha = flipViews[0].getAlpha();
        return alpha < 0.5f ? 0 : 1;
    }

    /**
     * Two conditions end the show through RetailShowUtil.performWipe. One is a secure keyguard
     * staying locked for 5 minutes while wipeData is set. The other, while performFactoryReset is
     * set, is enough uptime plus the configured time of day. In either case it finishes, which
     * advanceToNext detects through isFinishing.
     */
    private void enforceTimeLimits() {
        // Is the device locked?
        if (AppConfig.wipeData && keyguardManager.isKeyguardSecure() && keyguardManager.isKeyguardLocked()) {
            // A device locked after onCreate starts the timer now.
            if (wipeTimerStart == 0) {
                wipeTimerStart = System.currentTimeMillis();
            }
            // If we've been idle long enough, wipe the data
            Log.d(logTag, "wipe data timer = " + (System.currentTimeMillis() - wipeTimerStart));
            // 5 * 60 * 1000 = 300000 ms, measured from when a secure locked keyguard was first seen.
            if (System.currentTimeMillis() - wipeTimerStart >= 5 * 60 * 1000) {
                RetailShowUtil.performWipe(getApplicationContext());
                finish();
                return;
            }
        }

        if (AppConfig.performFactoryReset) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            Time time = new Time();
            time.setToNow();

            int hour = time.hour;
            int min = time.minute;
            Log.d(logTag, "elapsedRealtime " + elapsedRealtime + " current time= " + hour + ":" + min + " performFR_interval = " + AppConfig.performFrInterval + " performFR_time =" + AppConfig.performFrTime + "FRTimepassed =" + RetailShowUtil.frTimePassed);
            // Fires when uptime is at least performFrInterval days (86400000 ms each) and the
            // clock is at or past performFrTime. That time is read as hours from characters 0–1
            // and minutes from character 3 on, so it must be in that shape or parseInt throws. For
            // example, "03:30" is 210 minutes, so with interval 2 it fires at 04:15 (255) after 2
            // days of uptime.
            if (elapsedRealtime >= (AppConfig.performFrInterval * 86400000L)
                && (hour * 60 + min) >= (Integer.parseInt(AppConfig.performFrTime.substring(0, 2)) * 60 + Integer.parseInt(AppConfig.performFrTime.substring(3)))) {
                // With an interval of 0 the uptime test always passes; in that case a true
                // frTimePassed skips the wipe.
                if (AppConfig.performFrInterval == 0 && RetailShowUtil.frTimePassed) {
                    return;
                }
                Log.w(logTag, "time to excute FR");
                RetailShowUtil.performWipe(getApplicationContext());
                finish();
                return;
            }
        }
    }

    /**
     * Frees the bitmaps of both flip views; every caller hides them first, so no recycled bitmap
     * is drawn.
     */
    private void recycleViews() {
        recycleImage((ImageView) flipViews[0]);
        recycleImage((ImageView) flipViews[1]);
    }

    /**
     * Cancels pending advances and drops the handler, so startAdvanceTimer makes a new one. It
     * hides both flip views but leaves their bitmaps in place.
     */
    private void stopAndHideViews() {

        if (handler != null) {
            handler.removeCallbacks(advanceRunnable);
            handler = null;
        }
        flipViews[0].setVisibility(View.GONE);
        flipViews[1].setVisibility(View.GONE);
    }

    // go to next image
    private void advanceToNext() {
        // Moves to the next entry first. It stops if enforceTimeLimits finished the activity, the
        // show time is over, the list end is reached without instant loop play, or the list is
        // empty. Otherwise it shows the entry as an image or a video.
        RetailShowUtil.demoCount++;
        enforceTimeLimits();
        if (isFinishing()) {
            return;
        }
        if (!RetailShowUtil.isShowTime()) {
            Log.d(logTag, "show time end");
            finish();
            return;
        }

        // For example, with 3 entries demoCount goes from 2 to 3 and is reset to 0, and with loop
        // play entry 0 is shown. The reset also happens when stopping, so a later startPlayback
        // begins at 0.
        if (RetailShowUtil.demoCount >= playList.length) {
            Log.d(logTag, "reach list end");
            RetailShowUtil.demoCount = 0;
            // An empty list has nothing to play either.
            if (!AppConfig.instantLoopPlay || playList.length == 0) {
                Log.d(logTag, "stop show");
                finish();
                return;
            }
        }

        String path = playList[RetailShowUtil.demoCount];
        Log.d(logTag, "goNext[" + RetailShowUtil.demoCount + "]" + path);

        if (RetailShowUtil.isImageFile(path)) {
            // init flip views
            // hide video view
            videoView.setVisibility(View.GONE);
            beginFlipping();
        } else {
            // Switching to a video stops the timer and frees both images. Clearing flipperReady
            // makes the next image entry reload the flip views from scratch.
            stopAndHideViews();
            recycleViews();
            // reset
            flipperReady = false;
            // play video
            playCurrentVideo();
        }
    }

    /**
     * Creates the handler if stopAndHideViews dropped it, then starts a full interval counted from
     * now.
     */
    private void startAdvanceTimer() {
        if (handler == null) {
            handler = new Handler();
        }

        lastAdvanceTime = System.currentTimeMillis();

        scheduleAdvance(AppConfig.galleryInterval * 1000);
    }

    /**
     * Called from onResume. Shows the current entry without advancing, so resuming redisplays the
     * entry where the show left off.
     */
    private void startPlayback() {
        playbackStarted = true;
        // demoCount is shared and may exceed a rebuilt list; for example, a position of 5 on a
        // 3-entry list restarts at 0.
        if (RetailShowUtil.demoCount >= playList.length) {
            Log.d(logTag, "mPlayPos is out of bounds!!");
            RetailShowUtil.demoCount = 0;
        }
        // With no media there is no show.
        if (playList.length == 0) {
            finish();
            return;
        }

        String path = playList[RetailShowUtil.demoCount];
        Log.d(logTag, "startShow [" + RetailShowUtil.demoCount + "]" + path
                + " init " + flipperReady);

        if (RetailShowUtil.isImageFile(path)) {
            // init flip views
            // hide video view
            videoView.setVisibility(View.GONE);
            beginFlipping();
        } else {
            stopAndHideViews();
            recycleViews();
            // reset
            flipperReady = false;
            // play video
            playCurrentVideo();
        }
    }

    /**
     * Animates the swap over 300 ms. The shown view slides left by its scaled width and fades out,
     * while the hidden view grows from 20% width to full and fades in. Pending animations are
     * cancelled first, so a new flip starts from the current values.
     */
    public void flipToOther() {
        flipViews[0].animate().cancel();
        flipViews[1].animate().cancel();

        // viewToHide is the view shown now; after the flip it is the hidden one.
        final int viewToHide = 1 - getHiddenViewIndex();
        final int viewToShow = 1 - viewToHide;

        // For example, shown alpha 1.0 and hidden alpha 0.0 animate to 0.0 and 1.0.
        float frontAlpha = flipViews[viewToHide].getAlpha();
        float backAlpha = flipViews[viewToShow].getAlpha();

        float moveOutDistance = flipViews[viewToHide].getWidth() * flipViews[viewToHide].getScaleX();

        // Inverting each alpha swaps the views' roles, so getHiddenViewIndex reports the other
        // view next time.
        frontAlpha = 1.f - frontAlpha;
        backAlpha = 1.f - backAlpha;

        flipViews[viewToShow].setScaleX(0.2f);

        Log.d(logTag, "flip from [" + viewToHide + "] fronta=" + frontAlpha
                + " backa=" + backAlpha);

        ViewPropertyAnimator frontAnimator = flipViews[viewToHide].animate()
                .alpha(frontAlpha)
                .translationX(-moveOutDistance)
                .setDuration(300);

        ViewPropertyAnimator backAnimator = flipViews[viewToShow].animate()
                .alpha(backAlpha)
                .scaleX(1.0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The faded view is moved back to its place, then receives the upcoming
                        // image while invisible.
                        flipViews[viewToHide].setTranslationX(0);

                        loadNextImage();
                    }
                });

        frontAnimator.start();
        backAnimator.start();
    }

    /**
     * Checks that the file exists, then probes its size with a throwaway MediaPlayer to pick
     * landscape for wide videos and portrait otherwise. It then hands the path to the VideoView,
     * whose prepared, completion and error callbacks carry the show on.
     */
    public void playCurrentVideo() {
        String path = playList[RetailShowUtil.demoCount];
        Log.d(logTag, "prepare play video " + path);
        // check the file
        try {
            File fileChk = new File(path);
            // On a missing file the playlist is rebuilt and restarted; advanceToNext moves the
            // position from -1 to the list's first entry.
            if (!fileChk.exists()) {
                Log.e(logTag, "File not exists. File: " + path);
                RetailShowUtil.initSettings(getApplicationContext());
                playList = RetailShowUtil.getPlayList();
                RetailShowUtil.demoCount = -1;
                advanceToNext();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            // prepare is synchronous, so the size is known right after it; a failure leaves the
            // orientation as it was and the VideoView is still tried.
            mp.prepare();
            Log.d(logTag, "Video height: " + mp.getVideoHeight() + ", width: "
                    + mp.getVideoWidth());
            // For example, 1920 × 1080 gives landscape, while a square or taller video counts as
            // portrait.
            if (mp.getVideoHeight() < mp.getVideoWidth()) {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            // Only the size was needed, so the probe player is released before the VideoView opens
            // the same file.
            mp.reset();
            mp.release();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
        }

        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(path);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(logTag, "onCompletion");
        videoView.setVisibility(View.GONE);
        advanceToNext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // full screen
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.main);

        flipViews = new View[2];
        flipViews[0] = findViewById(R.id.front);
        flipViews[1] = findViewById(R.id.back);

        videoView = findViewById(R.id.surface_view);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d(logTag, "display:" + displayMetrics.widthPixels + "*"
                + displayMetrics.heightPixels);

        // init settings
        if (!RetailShowUtil.initialized) {
            RetailShowUtil.initSettings(getApplicationContext());
            Intent intent = new Intent(getApplicationContext(), RetailShowService.class);
            getApplicationContext().startService(intent);
            Log.d(logTag, "startService");
        }

        playList = RetailShowUtil.getPlayList();
        Log.d(logTag, "playList size =" + playList.length);
        // An empty list is rebuilt once; if still empty, startPlayback ends the show.
        if (playList.length < 1) {
            RetailShowUtil.initSettings(getApplicationContext());
            playList = RetailShowUtil.getPlayList();
            Log.d(logTag, "Reload playList size =" + playList.length);
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callState = telephonyManager.getCallState();
        // A ringing or active call ends the demo at once; only when there is none are the call
        // listener and keyguard set up.
        if (callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            finish();
        } else {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);

            // Get handle to keyguard manager
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            boolean isSecure = keyguardManager.isKeyguardSecure();
            boolean isLocked = keyguardManager.isKeyguardLocked();
            Log.d(logTag, "isKeyguardSecure " + isSecure + " islocked " + isLocked);

            // Initialize wipe data timer if the device is locked
            if (AppConfig.wipeData && isSecure && isLocked) {
                Log.d(logTag, "start wipe data timer.");
                wipeTimerStart = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy");
        stopAndHideViews();
        recycleViews();
        if (telephonyManager != null) {
            // Passing 0 (LISTEN_NONE) unregisters the call listener; telephonyManager is null only
            // if onCreate didn't reach that point.
            telephonyManager.listen(phoneStateListener, 0);
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(logTag, "onError");
        advanceToNext();
        return true;
    }

    @Override
    protected void onPause() {
        Log.d(logTag, "onPause");
        stopAndHideViews();
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!videoView.isPlaying()) {
            Log.d(logTag, "start play video.");
            videoView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        Log.d(logTag, "onSystemUiVisibilityChange " + visibility);
                        // Visibility 0 means no hiding flags are set, so the navigation bar is
                        // back; once playback has started, that ends the demo.
                        if(visibility == 0 && playbackStarted) {
                            finish();
                        }
                    }
                });

        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, logTag);

        // The lock is acquired and released at once: ACQUIRE_CAUSES_WAKEUP turns the screen on,
        // ON_AFTER_RELEASE keeps it on briefly, and the KEEP_SCREEN_ON window flag holds it on
        // from then on.
        if (wakeLock != null) {
            wakeLock.acquire();
            wakeLock.release();
            wakeLock = null;
        }
        // screen brightness ;
        Window mywindow = getWindow();
        WindowManager.LayoutParams lp = mywindow.getAttributes();
        // 0.5 is half of the 0–1 brightness range and applies only while this window is shown.
        lp.screenBrightness = 0.5f;
        mywindow.setAttributes(lp);

        startPlayback();
    }

    @Override
    protected void onStop() {
        Log.d(logTag, "onStop");
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(logTag, "onTouchEvent");
        super.onTouchEvent(event);
        finish();
        return true;
    }
}
