package com.talletia.RetailShow.ZteJuniper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started at boot, by the start-show alarm (through BootReceiver) and by RetailShowActivity.
 * Every start initializes the settings once, clears the lock screen password when configured and
 * schedules the daily start alarm; only an alarm start inside the show time starts the show.
 */
public class RetailShowService extends Service {
    private final String logTag = "RetailShowService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        Log.d(logTag, "onStartCommand " + intent.getAction());
        // Skipped while the static flag is set, so the settings are not read again on later
        // starts.
        if (!RetailShowUtil.initialized) {
            RetailShowUtil.initSettings(context);
        }
        if (AppConfig.clearPassword) {
            RetailShowUtil.disableLockScreen(context);
        }
        // Runs on every start, whatever the action, so a boot or activity start also sets the
        // daily alarm.
        RetailShowUtil.scheduleStartAlarm(context);

        // The constant comes first, so a null action compares false instead of throwing.
        if ("com.talletia.RetailShow.START_SHOW".equals(intent.getAction())
                && AppConfig.showSwitch && RetailShowUtil.isShowTime()) {
            // startShow releases the wake lock once the activity is started.
            RetailShowUtil.acquireWakeLock(context);
            RetailShowUtil.startShow(context);
        }
        // Not sticky: the system never restarts the service with a null intent.
        return START_NOT_STICKY;
    }
}
