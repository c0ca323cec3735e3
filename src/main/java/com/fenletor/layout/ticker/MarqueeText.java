/*
 * Shows a list of strings as one bold, centered, single-line TextView that scrolls as a marquee
 * inside the parent from BaseLayout. init() builds and attaches the view, so it must run before
 * start(). setItems() must be called before start(), which joins the items into one line and sets
 * it scrolling.
 */
package com.fenletor.layout.ticker;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenletor.common.R;
import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.utils.Utils;

import java.util.ArrayList;

public class MarqueeText extends BaseLayout {
    private static final String TAG = MarqueeText.class.getSimpleName();
    private TextView marquee;

    private ArrayList<String> items;

    public MarqueeText(Context context, LayoutType layoutType) {
        super(context, layoutType);
    }

    @Override
    public boolean init() {

        super.init();

        try {
            marquee = new TextView(getContext());
            marquee.setGravity(Gravity.CENTER);
            marquee.setTypeface(null, Typeface.BOLD);
            marquee.setSingleLine();
            marquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll forever instead of stopping after a
            // fixed number of passes.
            marquee.setMarqueeRepeatLimit(-1);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            getParent().addView(marquee, layoutParams);

            // A font size of 0 means none was configured, so the pixel dimension resource is
            // applied with an explicit PX unit; otherwise setTextSize(float) reads the value as
            // scaled pixels.
            if (getFontSize() == 0) {
                marquee.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimensionPixelOffset(R.dimen.marquee_default_fontsize));
            } else {
                marquee.setTextSize(getFontSize());
            }

            marquee.setTextColor(getFontColor());

            return true;
        } catch (Exception e) {
            Log.w(TAG, "buildAnimatedText error", e);
        }

        return false;
    }

    @Override
    public void start() {

        if (getPlaybackListener() != null) {
            getPlaybackListener().onStart(this);
        }

        Log.d(TAG, "start marquee");

        // Items are separated by a run of spaces so neighbouring entries stay visibly apart as
        // they scroll past.
        String marqueeText = Utils.join(items, "      ");
        marquee.setText(marqueeText);
        // A marquee only moves while its TextView is selected or focused; selecting it starts the
        // scroll without taking focus.
        marquee.setSelected(true);

    }

    @Override
    public void stop() {
        super.stop();

    }

    @Override
    public void restart() {
        // stop() then start() rebuilds the text from the current items, so a list replaced through
        // setItems() shows after a restart.
        super.restart();
        stop();
        start();
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }


}
