/*
 * Turns horizontal flings into page changes. A GestureDetector made in the constructor gets each
 * touch event first, and its fling callback checks distance and speed. It then sets slide
 * animations for the direction and calls showNext or showPrevious.
 */
package com.fenletor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.fenletor.common.R;

/**
 * A ViewFlipper that a horizontal fling turns: right to left shows the next child, left to
 * right the previous one. Automatic flipping goes on from the child shown.
 */
public class SwipeViewFlipper extends ViewFlipper {
    /**
     * The minimum horizontal travel in pixels, and the minimum speed in pixels per second, for a
     * fling to count.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private final GestureDetector gestureDetector;

    public SwipeViewFlipper(Context context) {
        this(context, null);
    }

    public SwipeViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down event makes onTouchEvent return true, so this view keeps
                // receiving the rest of the gesture and the fling can be seen.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the down event never reached the detector. With fewer than
                // two children there is nothing to show.
                if (e1 == null || getChildCount() < 2) return false;
                float dx = e2.getX() - e1.getX();
                // Both limits must hold: a 300 px fling at 150 px/s is ignored, as is a 100 px one
                // at any speed.
                if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
                    return false;
                }
                boolean flipping = isFlipping();
                // Stopped and started again, so the next automatic flip waits a full interval.
                if (flipping) stopFlipping();
                if (dx < 0) {
                    // Animations loaded here replace any set before and stay in place for later
                    // automatic flips.
                    setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slideleftin));
                    setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slideleftout));
                    showNext();
                } else {
                    setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.sliderightin));
                    setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.sliderightout));
                    showPrevious();
                }
                if (flipping) startFlipping();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
