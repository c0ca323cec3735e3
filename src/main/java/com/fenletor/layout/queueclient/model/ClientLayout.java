package com.fenletor.layout.queueclient.model;

/**
 * The kiosk screen layouts, chosen by the preference "selectedQueueClientLayout" (the constant's
 * name).
 */
public enum ClientLayout {
    PORTRAIT_A,
    PORTRAIT_B,
    LANDSCAPE_A,
    LANDSCAPE_B
}
