/*
 * Handles the boot broadcast by launching the app's own launch activity, unless auto start is
 * turned off in the shared preferences or a task of this package is already on top. Before
 * launching it submits a powerUp log, then either starts the activity at once or arms a one-shot
 * alarm for the configured delay.
 */
package com.fenletor.signage.core;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

/**
 * Support app auto start function
 */
public class StartupIntentReceiver extends BroadcastReceiver {

    private static final String TAG = StartupIntentReceiver.class.getSimpleName();

    /**
     * Receive the broadcast when the device boots and launch the app if enabled
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive on boot!");
        SharedPreferences preferences = context.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
        boolean autoStartUp = preferences.getBoolean("autoStartUp", true);
        boolean delayOnStartUp = preferences.getBoolean("delayOnStartUp", false);
        // Delay in seconds, 15 when never set; it applies only when delayOnStartUp is true.
        int delayOnStartUpTime = preferences.getInt("delayOnStartUpTime", 15);
        if (autoStartUp && !isPackageRunning(context)) {
            SubmitLogManager submitLogManager = SubmitLogManager.getInstance().init().setAction(SubmitLogManager.LOG_ACTION_APP_POWERUP);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (delayOnStartUp) {
                // Seconds to milliseconds, so 15 becomes 15000; the RTC alarm type fires at that
                // wall-clock time but does not wake a sleeping device.
                int alarm_time = delayOnStartUpTime * 1000;
                submitLogManager.setDetail(String.format("delay %1$s seconds",delayOnStartUpTime));
                submitLogManager.start();
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + alarm_time, pIntent);
            } else {
                submitLogManager.start();
                context.startActivity(launchIntent);
            }
        }
    }

    /**
     * Scans the running tasks and reports true if any task's top activity belongs to this package;
     * the loop checks every task rather than stopping at the first match.
     */
    public boolean isPackageRunning(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        boolean isActivityFound = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < runningTaskInfo.size(); i++) {
            if (packageName.equals(runningTaskInfo.get(i).topActivity.getPackageName())) {
                isActivityFound = true;
            }
        }

        return isActivityFound;
    }

}
