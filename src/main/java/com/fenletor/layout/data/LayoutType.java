/*
 * Kinds of content a layout can show; BaseLayout stores one as its type.
 */
package com.fenletor.layout.data;

public enum LayoutType {
    IMAGE,
    VIDEO,
    TEXT,
    WEBPAGE,
    SWIPEIMAGE,
    QUEUE,
    ECAT,
    LOOKBOOK,
    DATETIME,
    QUEUECLIENT,
    QUEUECLIENTV4,
    USBIMAGE,
    CAMERA;
}
