/*
 * Callbacks for a response outcome: success, failure with its cause, or cancellation.
 */
package com.fenletor.common;

public interface ResponseListener {
    void responseSuccessfully();
    void responseFailed(Throwable t);
    void onCancelled();
}
