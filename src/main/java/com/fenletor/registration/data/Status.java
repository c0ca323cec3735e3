/*
 * Maps integer codes to Status constants. The static block fills a SparseArray from each
 * constant's value once, and fromInt looks codes up there.
 */
package com.fenletor.registration.data;

import android.util.SparseArray;

public enum Status {
    Unregistered(1),
    Pending(2),
    Rejected(3),
    Inactive(4),
    Active(10);

    private final int value;

    private static final SparseArray<Status> intToTypeMap;

    Status(int value) {
        this.value = value;
    }

    public static Status fromInt(int n) {
        Status status = intToTypeMap.get(Integer.valueOf(n));
        // Codes with no constant, such as 5 or 0, fall back to Unregistered.
        return (status == null) ? Unregistered : status;
    }

    static {
        intToTypeMap = new SparseArray<Status>();
        for (Status status : Status.values()) {
            intToTypeMap.put(status.value, status);
        }
    }
}
