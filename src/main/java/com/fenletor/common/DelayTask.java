/*
 * Shows a full-screen countdown over an activity until the next five-minute clock boundary, then
 * removes it and reports the finish time. The constructor adds a black text view to the activity's
 * content view and keeps the screen on. start computes the delay and runs an inner CountDownTimer
 * that updates the text every second. The finish callback should be set before the countdown ends,
 * since onFinish reads it only at that moment.
 */
package com.fenletor.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DelayTask {
    private static final String TAG 					= DelayTask.class.getSimpleName();
    final private long interval=1*1000;
    private long startTime;
    ViewGroup contentView;
    MalibuCountDownTimer countDownTimer;
    int current=0;
    Context mContext;
    private TextView timeElapsedView;
    private Calendar fineTuneStart=null;
    private OnCountdownFinish onCountdownFinish=null;

    public interface OnCountdownFinish{
        void OnFinish(Calendar startTime);
    }

    /**
     * The context must be an Activity or the cast fails. The overlay is added here at
     * construction, before start is called.
     */
    public DelayTask(Context context) {
        mContext=context;
        timeElapsedView=new TextView(mContext);

        /* add the counter to the main screen */
        contentView = (ViewGroup)((Activity)mContext).findViewById(android.R.id.content);
        if(null==contentView){
            Debug.write(TAG, "r1 is null");
        }
        if(null==timeElapsedView){
            Debug.write(TAG, "timeElapsedView is null");
        }
        RelativeLayout.LayoutParams mRpar = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mRpar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mRpar.addRule(RelativeLayout.CENTER_VERTICAL);
        contentView.addView(timeElapsedView, mRpar);
        contentView.setKeepScreenOn(true);
        timeElapsedView.setBackgroundColor(Color.BLACK);
        timeElapsedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        timeElapsedView.setTextColor(Color.WHITE);
    }

    /**
     * Targets the next multiple of five minutes strictly after the start minute, with seconds set
     * to zero. For example, 10:12 gives 10:15, and 10:10 also gives 10:15 rather than 10:10.
     */
    public void start(Calendar startCal) {
        // Schedule to finish at next 5 mins
        Calendar nextFiveMins=(Calendar)startCal.clone();
        final int min=nextFiveMins.get(Calendar.MINUTE);

        if(min<55) {
            for(int i=0;i<60;i+=5){
                if(i>=min){
                    if(i==min){
                        nextFiveMins.set(nextFiveMins.get(Calendar.YEAR),nextFiveMins.get(Calendar.MONTH),nextFiveMins.get(Calendar.DATE),nextFiveMins.get(Calendar.HOUR_OF_DAY),i+5,0);
                    }else{
                        nextFiveMins.set(nextFiveMins.get(Calendar.YEAR),nextFiveMins.get(Calendar.MONTH),nextFiveMins.get(Calendar.DATE),nextFiveMins.get(Calendar.HOUR_OF_DAY),i,0);
                    }
                    break;
                }
            }
        }else{
            // From minute 55 on, adding five minutes moves into the next hour, and the next day if
            // needed, before the minute is reset. For example, 10:57 becomes 11:02, then 11:00.
            nextFiveMins.add(Calendar.MINUTE, 5);
            nextFiveMins.set(nextFiveMins.get(Calendar.YEAR),nextFiveMins.get(Calendar.MONTH),nextFiveMins.get(Calendar.DATE),nextFiveMins.get(Calendar.HOUR_OF_DAY),0,0);
        }

        long diffMill= nextFiveMins.getTimeInMillis()-startCal.getTimeInMillis();
        Debug.write(TAG, "current " + startCal.getTime());
        Debug.write(TAG, "Content will play after " + diffMill + " at " + nextFiveMins.getTime());
        // startTime holds the length of the delay in milliseconds, not a clock time.
        this.startTime=diffMill;
        countDownTimer = new MalibuCountDownTimer(startTime, interval);
        countDownTimer.start();
    }



    public class MalibuCountDownTimer extends CountDownTimer {
        public MalibuCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // Cleanup runs before the callback, which receives the actual finish time rather than
            // the computed target.
            timeElapsedView.setText("Start!");
            contentView.removeView(timeElapsedView);
            contentView.setKeepScreenOn(false);
            fineTuneStart=Calendar.getInstance();
            if(null!=onCountdownFinish)  onCountdownFinish.OnFinish(fineTuneStart);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Formatting the remaining milliseconds as a UTC time turns them into a duration, so
            // 125000 shows as 02:05. The delay never exceeds five minutes, so minutes and seconds
            // are enough.
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeElapsedView.setText("Initializing... " +sdf.format(millisUntilFinished));
        }
    }

    public void setOnCountdownFinish(OnCountdownFinish onCountdownFinish) {
        this.onCountdownFinish = onCountdownFinish;
    }
}
