/*
 * Callback pair reporting either completion or failure with its causing throwable.
 */
package com.fenletor.common;

public interface Listener {
    void onFinish();

    void onFail(Throwable t);
}
