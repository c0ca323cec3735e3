/*
 * Static switches for debug output. write forwards to Log.d only while showLog is true, and it
 * stays false until setShowLog turns it on. showLayoutInfo is only stored and returned here.
 */
package com.fenletor.common;

import android.util.Log;

public class Debug {
    private static Boolean showLog = false;
    private static Boolean showLayoutInfo = false;

    public static void write(String tag, String msg){
        write(tag,msg,null);
    }

    public static void write(String tag, String msg, Throwable tr){
        if(showLog) Log.d(tag, msg, tr);
    }

    public static Boolean isShowLayoutInfo() {
        return showLayoutInfo;
    }

    public static void setShowLayoutInfo(Boolean showLayoutInfo) {
        Debug.showLayoutInfo = showLayoutInfo;
    }

    public static Boolean getShowLog() {
        return showLog;
    }

    public static void setShowLog(Boolean showLog) {
        Debug.showLog = showLog;
    }
}
