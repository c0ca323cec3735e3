/*
 * Callbacks that ImageShowcase sends when an image finishes loading and when the showcase is
 * tapped.
 */
package com.fenletor.layout.image;

import android.view.MotionEvent;

public interface SlideshowListener {

    void onImageChange();

    void onButtonClick(MotionEvent e);
}
