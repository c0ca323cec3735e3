/*
 * Sends one event log entry to the server per start call, made of the playlist name from
 * ConfigManager plus an action and a detail string. Callers chain getInstance, init, setAction,
 * optionally setDetail, and then start. Because init returns a new object, the values set in that
 * chain belong to the returned object and not to the shared instance.
 */
package com.fenletor.signage.core;

import android.content.Context;

import com.fenletor.signage.api.CallAPI;

import java.util.HashMap;
import java.util.Map;

public class SubmitLogManager {
    /**
     * Values for the action field; each is sent as given in the request map.
     */
    public static final String LOG_ACTION_START_PLAY_CONTENT = "startPlayContent";
    public static final String LOG_ACTION_UNABLE_TO_ACCESS_SERVER = "unableToAccessServer";
    public static final String LOG_ACTION_DOWNLOAD_ABORTED = "downloadAbortedByUser";
    public static final String LOG_ACTION_SCHEDULE_REBOOT = "scheduleReboot";
    public static final String LOG_ACTION_APP_REBOOT = "reboot";
    public static final String LOG_ACTION_APP_SHUTDOWN = "shutDown";
    public static final String LOG_ACTION_APP_STARTUP = "startUp";
    public static final String LOG_ACTION_APP_POWERUP = "powerUp";
    public static final String LOG_ACTION_FILE_NOT_EXIST = "fileNotExist";
    public static final String LOG_ACTION_MEDIA_PLAYBACK_ERROR = "mediaPlaybackError";
    public static final String LOG_ACTION_DOWNLOAD_FAIL = "downloadFail";
    public static final String LOG_ACTION_UPDATE_SUCCESS = "updateSuccess";
    public static final String LOG_ACTION_DOWNLOAD_COMPLETE = "downloadComplete";
    public static final String LOG_ACTION_UPDATE_FAIL = "updateFail";
    public static final String LOG_ACTION_DOWNLOADING = "downloading";
    public static final String LOG_ACTION_DOWNLOAD_START = "downloadStart";
    public static final String LOG_ACTION_INTERVAL_UPDATE = "intervalUpdate";
    public static final String LOG_ACTION_RETRY_DOWNLAOD = "retryDownload";
    public static final String LOG_ACTION_CRUSH_REPORT = "crushReport";
    public static final String LOG_ACTION_APP_REMOTE_REBOOT = "remoteReboot";
    public static final String LOG_ACTION_MQTT_DOWNLOAD_COMPLETE = "mqttDownloadComplete";
    public static final String LOG_ACTION_MQTT_DOWNLOAD_FAILED = "mqttDownloadFailed";
    public static final String LOG_ACTION_MQTT_DOWNLOAD_REQUEST = "mqttDownloadRequest";
    public static final String LOG_ACTION_MQTT_DOWNLOAD_ABORTED = "mqttDownloadAborted";
    public static final String LOG_ACTION_MQTT_DOWNLOAD_START = "mqttDownloadStart";

    private final static String TAG = SubmitLogManager.class.getSimpleName();
    /**
     * volatile together with the two null checks below lets the instance be created once, without
     * taking the lock on every later call.
     */
    private static volatile SubmitLogManager instance;

    private String action= "";
    private String detail = "";

    public static SubmitLogManager getInstance() {
        if (instance == null) {
            synchronized (SubmitLogManager.class) {
                if (instance == null) {
                    instance = new SubmitLogManager();
                }
            }
        }

        return instance;
    }

    public static SubmitLogManager getInstance(Context context) {
        return getInstance();
    }

    /**
     * Clears action and detail on this instance and returns a separate blank instance, so setters
     * chained after init act on the returned object.
     */
    public SubmitLogManager init() {
        action = "";
        detail = "";
        return new SubmitLogManager();
    }

    public void start() {
        submitLog();
    }

    /**
     * The request map always carries panel, action and detail, with action and detail as empty
     * strings when not set. Any exception, including one from ConfigManager or CallAPI, is printed
     * and kept here, so a failed submission does not reach the caller.
     */
    private void submitLog() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("panel", ConfigManager.getInstance().getPlaylistName());
            map.put("action", action);
            map.put("detail", detail);
            CallAPI.INSTANCE.submitLogData(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this so that setDetail and start can be chained after it.
     */
    public SubmitLogManager setAction(String action) {
        this.action = action;
        return this;
    }

    public SubmitLogManager setDetail(String detail) {
        this.detail = detail;
        return this;
    }
}
