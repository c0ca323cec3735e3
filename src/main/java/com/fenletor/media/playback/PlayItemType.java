/*
 * Play item kinds, each with a distinct int code; the static block indexes every constant by that
 * code in a SparseArray.
 */
package com.fenletor.media.playback;

import android.util.SparseArray;

public enum PlayItemType {

    File(1),
    Network(2);

    private final int value;
    private static final SparseArray<PlayItemType> intToTypeMap = new SparseArray<PlayItemType>();
    static {
        for (PlayItemType type : PlayItemType.values()) {
            intToTypeMap.put(type.value, type);
        }
    }

    PlayItemType(int value) {
        this.value = value;
    }
}
