package com.talletia.RetailShow.ZteJuniper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the show as the launcher icon does: mvn -q test -Dtest=RetailShowLauncher [-Dmedia=DIR]
 * [-Dseconds=N]. Copies the files of DIR into the device's ztedemo folder, opens
 * RetailShowActivity, advances the clock N seconds (default 10) and prints the app's log and, at
 * each flip, the play-list file each image view shows and its alpha (the front view covers the back
 * one unless faded out). A video shown gets the error a player gives for a clip it cannot play,
 * since Robolectric's plays none. The clock starts at noon today, inside the default show time.
 * Only the host's part: the app's own classes do the work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.talletia.RetailShow") // the app's clock reads follow the looper clock
public class RetailShowLauncher {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // image decodes run in step with the clock
        SystemClock.setCurrentTimeMillis(LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // A fixed storage folder, emptied: the play-list sort reads the digits of the whole path, and
        // Robolectric's temporary folders carry long random numbers.
        ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
        File demo = new File(Environment.getExternalStorageDirectory(), "ztedemo");
        demo.mkdirs();
        // Removes the files of earlier runs, so only DIR's files are played.
        for (File old : demo.listFiles()) {
            old.delete();
        }
        String media = System.getProperty("media");
        if (media != null) {
            // Copies plain files only, not subfolders. Files.copy fails if the target exists,
            // which the emptying above rules out.
            for (File file : new File(media).listFiles(File::isFile)) {
                Files.copy(file.toPath(), new File(demo, file.getName()).toPath());
            }
        }
        long start = SystemClock.uptimeMillis();
        // Integer.getInteger reads the system property seconds and gives 10 when it is missing or
        // not a number; 10 s is 10000 ms of looper time.
        long end = start + Integer.getInteger("seconds", 10) * 1000L;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), RetailShowActivity.class);
        // setup runs create, start, resume and the first layout, so the show's views exist.
        RetailShowActivity show = Robolectric.buildActivity(RetailShowActivity.class, launch).setup().get();
        // Delivers the service start the activity asked for, as the system would.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            // No flags, start id 1.
            Robolectric.buildService(RetailShowService.class, started).create().startCommand(0, 1);
        }
        ImageView front = show.findViewById(R.id.front);
        ImageView back = show.findViewById(R.id.back);
        VideoView video = show.findViewById(R.id.surface_view);
        // Starts opposite to the real state, so the first pass sees a change and prints the
        // starting views.
        boolean frontShown = !(front.getAlpha() >= 0.5f); // so that the start is printed too
        while (true) {
            // A fade in progress counts as shown or hidden by which side of 0.5 its alpha is on.
            if ((front.getAlpha() >= 0.5f) != frontShown) {
                frontShown = !frontShown;
                // Seconds since launch on the looper clock, to one decimal.
                System.out.printf("=== %.1f s: %s%n", (SystemClock.uptimeMillis() - start) / 1000.0, views(front, back));
            }
            if (video.getVisibility() == View.VISIBLE && shadowOf(video).getVideoPath() != null) {
                // Robolectric's player plays no clip, so the show gets the error a device's player
                // gives for one it cannot play; without an error listener it would stay on the clip.
                MediaPlayer.OnErrorListener listener = shadowOf(video).getOnErrorListener();
                System.out.printf("=== %.1f s: video %s, error listener %s%n", (SystemClock.uptimeMillis() - start) / 1000.0,
                        new File(shadowOf(video).getVideoPath()).getName(), listener == show ? "the activity" : listener);
                video.setVideoPath(null); // marks the clip handled: the shadow only keeps the path
                if (listener != null) {
                    // The MediaPlayer argument is null, since the shadow has no player to pass.
                    listener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    shadowOf(Looper.getMainLooper()).idle(); // the decoded image is posted to its view
                    System.out.printf("=== after the error: %s%n", views(front, back));
                }
            }
            // Checked after printing, so the last state before the end is shown.
            if (show.isFinishing() || SystemClock.uptimeMillis() >= end) {
                break;
            }
            // In 100 ms steps, each flip is seen within 100 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("=== end" + (show.isFinishing() ? ": activity finished" : ""));
    }

    private static String views(ImageView front, ImageView back) {
        return String.format("front %s alpha %.1f, back %s alpha %.1f", fileOf(front), front.getAlpha(), fileOf(back), back.getAlpha());
    }

    /** The play-list file whose decode, at the view's sampling, equals the view's bitmap. */
    private static String fileOf(ImageView view) {
        Bitmap shown = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
        if (shown == null || shown.isRecycled()) { // the app recycles the images when a video plays
            return "(nothing)";
        }
        for (String path : RetailShowUtil.getPlayList()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds only: outWidth is set without decoding any pixels.
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            // Undoes the view's downsampling by the width ratio; for example a 4000-wide file
            // shown 1000 wide decodes with 4. A file smaller than the bitmap stays at 1.
            options.inSampleSize = Math.max(1, options.outWidth / shown.getWidth());
            Bitmap file = BitmapFactory.decodeFile(path, options);
            // sameAs compares size, config and pixels, so a decode of another size never matches.
            if (file != null && file.sameAs(shown)) {
                return new File(path).getName();
            }
        }
        return "(not in the play list)";
    }
}
