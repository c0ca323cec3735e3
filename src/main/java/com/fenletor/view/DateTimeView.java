package com.fenletor.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the running date and time on two lines. startProcessing() refreshes it at the start of
 * every second until stopProcessing().
 */
public class DateTimeView extends TextView {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd EEE", Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean processing = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!processing) return;
            showTime();
            // Aligned to the next full second, so the seconds change together with the clock.
            handler.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
        }
    };

    public DateTimeView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine(false);
        showTime();
    }

    /**
     * The size is in pixels, as BaseLayout keeps it.
     */
    public void setTextSize(int px) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public void startProcessing() {
        if (processing) return;
        processing = true;
        handler.post(tick);
    }

    public void stopProcessing() {
        processing = false;
        handler.removeCallbacks(tick);
    }

    private void showTime() {
        Date now = new Date();
        setText(dateFormat.format(now) + "\n" + timeFormat.format(now));
    }
}
