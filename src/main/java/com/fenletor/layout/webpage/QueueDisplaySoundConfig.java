/*
 * Holds the sound list and the interrupt flag for a page. There are no setters or constructor
 * arguments, so a JSON reader that works by reflection fills the fields; a missing key leaves
 * soundList null and queueInterruptable false.
 */
package com.fenletor.layout.webpage;

import com.fenletor.sound.Sound;

import java.util.List;

/**
 * The JSON a page passes to signageHandler.initSound, e.g.
 * {"soundList":[{"code":"yue","location":"HK","rate":0.7,"speech":"%s"}],"queueInterruptable":true}.
 */
public class QueueDisplaySoundConfig {
    private List<Sound> soundList;
    private boolean queueInterruptable;

    public List<Sound> getSoundList() {
        return soundList;
    }

    public boolean getQueueInterruptable() {
        return queueInterruptable;
    }
}
