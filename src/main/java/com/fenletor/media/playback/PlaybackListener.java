/*
 * Callbacks that report playback starting, with a payload, and finishing.
 */
package com.fenletor.media.playback;

public interface PlaybackListener {

    abstract void onStart(Object obj);

    abstract void onFinish();

}
