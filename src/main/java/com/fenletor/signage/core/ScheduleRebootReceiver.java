/*
 * Schedules a one-shot wake-up alarm for the reboot time stored in shared preferences, and reboots
 * the device through PanelProcessManager when that alarm's broadcast arrives. The constructor
 * registers the receiver on the activity and arms the first alarm. onReceive then either reboots
 * or re-arms through setSchedule, which is the only place target is set.
 */
package com.fenletor.signage.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenletor.data.RebootType;
import com.fenletor.preference.TimePreference;
import com.fenletor.signage.PanelActivity;

import java.util.Calendar;
import java.util.UUID;

/**
 * Used to reboot the signage device on a schedule time
 */
public class ScheduleRebootReceiver extends BroadcastReceiver {

    public static final String REBOOT_ACTION = "com.fenletor.signage.REBOOT";

    private static final String EXTRA_TOKEN = "com.fenletor.signage.extra.REBOOT_TOKEN";
    /**
     * A random token per instance is attached to the alarm intent, so onReceive ignores REBOOT
     * broadcasts that did not come from this instance's own alarm.
     */
    private final String mToken = UUID.randomUUID().toString();

    private static final int DEF_YEAR = 1970;
    private static final String TAG = ScheduleRebootReceiver.class.getSimpleName();

    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    Calendar target;
    PanelActivity mActivity;

    public ScheduleRebootReceiver(PanelActivity activity) {
        mActivity = activity;
        alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);

        IntentFilter intentFilter = new IntentFilter(REBOOT_ACTION);
        activity.registerReceiver(this, intentFilter);
        setSchedule();
    }

    /**
     * When receives the schedule reboot in the timer, execute the reboot function.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!mToken.equals(intent.getStringExtra(EXTRA_TOKEN))) {
            return;
        }
        // A target year at or below 1970 is treated as an unset time, and the alarm is armed again
        // instead of rebooting.
        if (target.get(Calendar.YEAR) <= DEF_YEAR) {
            setSchedule();
        } else {
            PanelProcessManager.getInstance().rebootDevice(RebootType.SCHEDULE);
        }
    }

    /**
     * Set the device for reboot.
     */
    public void setSchedule() {
        SharedPreferences preferences = mActivity.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
        String time = preferences.getString("scheduleRebootTime", "00:00");
        Calendar now = Calendar.getInstance();
        Calendar tmpTarget = Calendar.getInstance();
        // Builds today at the stored hour and minute with seconds at zero. For example, at 23:10
        // with "02:30", today's 02:30 has already passed, so the next step moves the target to
        // tomorrow.
        tmpTarget.set(tmpTarget.get(Calendar.YEAR), tmpTarget.get(Calendar.MONTH), tmpTarget.get(Calendar.DATE), TimePreference.getHour(time), TimePreference.getMinute(time), 0);
        if (now.compareTo(tmpTarget) == 1) {
            // now > target
            tmpTarget.add(Calendar.DATE,1);
        }
        target = tmpTarget;

        Intent rebootIntent = new Intent(REBOOT_ACTION);
        rebootIntent.setPackage(mActivity.getPackageName());
        rebootIntent.putExtra(EXTRA_TOKEN, mToken);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // a new schedule replaces the previous alarm instead of adding another.
        pendingIntent = PendingIntent.getBroadcast(mActivity, 0, rebootIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, target.getTimeInMillis(), pendingIntent);
        Log.d(TAG, "Device will reboot at (" + target.getTime().toString() + ")");
    }

}
