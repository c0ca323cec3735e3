/*
 * Callback interface for a queue request: cancelled, succeeded with a response, or failed with a
 * code.
 */
package com.fenletor.layout.queueclient;

import com.fenletor.layout.queueclient.model.QueueResponseDAO;

public interface QueueResponseListener {
    void onCancelled();
    void responseSuccessfully(QueueResponseDAO response);
    void responseFailed(String code);
}
