/*
 * Reacts to broadcasts that start the retail show. After boot it starts RetailShowService, but
 * only if the accept_warning preference is true. On a time or time-zone change it makes sure
 * RetailShowUtil settings are loaded and then reschedules the start alarm. On START_SHOW it
 * forwards that action to the service.
 */
package com.talletia.RetailShow.ZteJuniper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private final String logTag = "BootReceiver";

    @Override //重载BroadcastReceiver的onReceive()方法
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();    // 得到action
        Log.d(logTag, "retailshow recieve:" + action);
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean warningAccepted = settings.getBoolean(acceptWarningKey, false);
            //如果是系统启动完成,启动我们的Service
            if (warningAccepted) {
                Intent sintent = new Intent(context, RetailShowService.class);
                context.startService(sintent);
                Log.d(logTag, "startService");
            }
        } else if (action.equals("android.intent.action.TIME_SET") || action.equals("android.intent.action.TIMEZONE_CHANGED")) {
            // Settings are loaded only when the shared flag says they aren't loaded yet, and this
            // happens before the alarm is rescheduled.
            if (!RetailShowUtil.initialized) {
                RetailShowUtil.initSettings(context);
            }

            RetailShowUtil.scheduleStartAlarm(context);
        } else if (action.equals("com.talletia.RetailShow.START_SHOW")) {
            Intent sintent = new Intent(context, RetailShowService.class);
            // Unlike the boot path, this start carries the action and does not check
            // accept_warning.
            sintent.setAction(action);
            context.startService(sintent);
        }
    }

    /**
     * Key of the boolean preference that must be true before the boot path starts the service; a
     * missing key reads as false.
     */
    private final String acceptWarningKey = "accept_warning";
}
