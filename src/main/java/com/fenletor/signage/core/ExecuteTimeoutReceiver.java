/*
 * Acts as a one-shot watchdog. The Context constructor registers the receiver for TIMEOUT_ACTION,
 * setTimeout arms a wake-up alarm that broadcasts that action after a delay, and onReceive then
 * calls the listener. stop cancels the latest alarm and unregisters the receiver.
 */
package com.fenletor.signage.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Calendar;

public class ExecuteTimeoutReceiver extends BroadcastReceiver
{
    public final static String          TIMEOUT_ACTION = "com.fenletor.gomenu.TIMEOUT";
    /**
     * 300,000 ms, which is five minutes.
     */
    private final static long           DEF_TIMEOUT    = 300L * 1000;
    private final static String         TAG            = ExecuteTimeoutReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "timeout!");
        // With no listener set, the timeout is only logged.
        if (mOnTimeoutListener != null)
            mOnTimeoutListener.onTimeout();
    }

    private OnTimeoutListener mOnTimeoutListener;
    private Context           mContext;
    AlarmManager              am;
    PendingIntent             pi;

    /**
     * Leaves mContext and am unset; setTimeout needs the Context constructor.
     */
    public ExecuteTimeoutReceiver()
    {
    }

    public ExecuteTimeoutReceiver(Context context)
    {
        mContext = context;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        context.registerReceiver(this, new IntentFilter(TIMEOUT_ACTION));
    }

    public void setTimeout()
    {
        setTimeout(DEF_TIMEOUT);
    }

    public void setTimeout(long delay)
    {
        Calendar cal = Calendar.getInstance();

        // The request code is the current time cast to int, so each call makes a separate
        // PendingIntent. pi keeps only the latest one, and that is the only alarm stop can cancel.
        pi = PendingIntent.getBroadcast(mContext, (int) cal.getTimeInMillis(), new Intent(TIMEOUT_ACTION), 0);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + delay, pi);
        Log.d(TAG, String.format("if execution not finish within %1$dms, system will stop the current execution!", delay));
    }

    public void stop()
    {
        try
        {
            // Does nothing until setTimeout has run. Any exception, such as unregistering a
            // receiver that is no longer registered, is swallowed.
            if (pi != null)
            {
                Log.d(TAG, "stop count time out");
                am.cancel(pi);
                mContext.unregisterReceiver(this);
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener)
    {
        mOnTimeoutListener = onTimeoutListener;
    }

    public interface OnTimeoutListener
    {
        void onTimeout();
    }
}
