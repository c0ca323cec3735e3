/*
 * Two singleton signals that restart or pause sound during video.
 */
package com.fenletor.common

sealed class VideoSoundControlEvent {
    object SoundRestart : VideoSoundControlEvent()
    object SoundPause : VideoSoundControlEvent()
}
