/*
 * Shows a centred clock. init runs the base background and overlay setup, then adds a DateTimeView
 * that uses the inherited font size and colour. start and stop drive the clock's processing.
 */
package com.fenletor.layout.datetime;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.view.DateTimeView;

public class DateTimeDisplay extends BaseLayout {
    static String TAG = DateTimeDisplay.class.getSimpleName();

    private DateTimeView dateTimeView;
    final Handler handler = new Handler();

    public DateTimeDisplay(Context context, LayoutType type) {
        super(context, type);
    }

    @Override
    public boolean init() {
        // Base setup runs first and its result is not checked; only failures while building the
        // clock make init return false.
        super.init();

        try {
            dateTimeView = new DateTimeView(getContext());

            dateTimeView.setTextSize(getFontSize());
            dateTimeView.setTextColor(getFontColor());

            RelativeLayout.LayoutParams clock_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            clock_params.addRule(RelativeLayout.CENTER_IN_PARENT);

            getParent().addView(dateTimeView, clock_params);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void start() {
        // Does nothing if init has not run or failed before the view was built.
        if(dateTimeView != null) dateTimeView.startProcessing();

    }

    @Override
    public void stop() {
        // A missing view is skipped, so this can be called before init.
        if(dateTimeView != null) dateTimeView.stopProcessing();
    }
}
