/*
 * Callbacks a slideshow uses to report button touches and image changes.
 */
package com.fenletor.media;

import android.view.MotionEvent;

// The callback interface
public interface SlideshowListener {
    public void onButtonClick(MotionEvent ev);
    public void onImageChange();
}
