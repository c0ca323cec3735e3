/*
 * Asks the app to check file sync at a repeating interval. The constructor registers for
 * INTERVAL_UPDATE_ACTION, reads the update interval in minutes from the "GoSignage" preferences
 * and arms a repeating wake-up alarm. Each broadcast posts a CheckFileSyncInterval event on the
 * default EventBus, unless the stored target year is DEF_YEAR or earlier; in that case the alarm
 * is armed again from the current time.
 */
package com.fenletor.signage.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.fenletor.common.Debug;
import com.fenletor.data.UIEvent;
import com.fenletor.signage.PanelActivity;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class IntervalUpdateReceiver extends BroadcastReceiver
{
    public final static String INTERVAL_UPDATE_ACTION = "com.fenletor.signage.INTERVALUPDATE";
    private final static int   DEF_YEAR               = 1970;
    /**
     * The default period for intervalUpdate with no argument: one hour in milliseconds.
     */
    private static long        SCAN_INTERVAL          = 60L * 60 * 1000;   //1 hour
    private static final String TAG = IntervalUpdateReceiver.class.getSimpleName();
    AlarmManager           am;
    PendingIntent          pi;
    PanelActivity          mContext;
    /**
     * Interval in milliseconds, shared by the constructor and the re-arming in onReceive.
     */
    long                   interval;
    /**
     * First fire time of the current alarm, read by onReceive to choose its branch.
     */
    Calendar               target;

    public IntervalUpdateReceiver(PanelActivity context)
    {
        mContext = context;

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        context.registerReceiver(this, new IntentFilter(INTERVAL_UPDATE_ACTION));

        // Converts minutes to milliseconds, so for example 30 becomes 1,800,000.
        interval = context.getSharedPreferences("GoSignage", context.MODE_PRIVATE).getInt("updateInterval", ConfigManager.DEF_UPDATE_INTERVAL) * 60 * 1000;
        intervalUpdate(interval);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // target time still in the default year: schedule again
            if (target.get(Calendar.YEAR) <= DEF_YEAR)
            {
                // update by given interval
                intervalUpdate(interval);
            }
            else
            {
                EventBus.getDefault().post(new UIEvent.CheckFileSyncInterval());
                Debug.write(TAG, "Check update after "+Long.toString(interval)+" ms");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "IntervalUpdateReceiver error", e);
        }
    }

    public void intervalUpdate()
    {
        intervalUpdate(SCAN_INTERVAL);
    }

    public void intervalUpdate(long delay)
    {
        target = Calendar.getInstance();
        // delay is cast to int milliseconds, so it must stay below Integer.MAX_VALUE, about 24.8
        // days.
        target.add(Calendar.MILLISECOND, (int) delay);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, so
        // setRepeating replaces the earlier alarm instead of adding a second one.
        pi = PendingIntent.getBroadcast(mContext, 0, new Intent(INTERVAL_UPDATE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, target.getTimeInMillis(), delay, pi);
    }
}
