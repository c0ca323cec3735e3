package com.fenletor.media.playback;

import android.net.Uri;

import com.fenletor.signage.core.ConfigManager;

import java.io.File;

/**
 * One &lt;item&gt; of a playlist. uri is the playlist prefix joined with the item text. The local
 * copy is looked up like other config.xml paths: the last folder name and the file name of uri,
 * under ConfigManager.LOCAL_PROJECT_DIR. When uri contains an http(s) URL, that URL is the network
 * source of the item.
 */
public class PlayItem {
    private final String uri;
    private final String networkFileUri;
    /**
     * Seconds.
     */
    private int duration = 0;
    private int animType = 0;
    /**
     * "HH:mm:ss" or "HH:mm". The defaults make the item available all day.
     */
    private String startTime = "00:00:00";
    private String endTime = "00:00:00";
    private int bgColor = 0;
    private int fontColor = 0;
    private boolean corrupt = false;
    private boolean playing = false;

    public PlayItem(String uri) {
        this.uri = uri;
        this.networkFileUri = findNetworkUri(uri);
    }

    /**
     * An empty or unreadable duration or animType is 0.
     */
    public PlayItem(String uri, String duration, String animType, String startTime, String endTime) {
        this(uri);
        this.duration = parseInt(duration);
        this.animType = parseInt(animType);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    private static String findNetworkUri(String uri) {
        int index = uri.indexOf("https://");
        if (index < 0) {
            index = uri.indexOf("http://");
        }
        return index < 0 ? null : uri.substring(index);
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public PlayItemType getType() {
        return networkFileUri != null ? PlayItemType.Network : PlayItemType.File;
    }

    public File getFile() {
        File file = new File(uri);
        return new File(ConfigManager.LOCAL_PROJECT_DIR + File.separator + file.getParentFile().getName()
                + File.separator + file.getName());
    }

    public String getFileName() {
        return getFile().getName();
    }

    public boolean exists() {
        return getFile().exists();
    }

    /**
     * The http(s) URL in uri, or null when there is none.
     */
    public String getNetworkFileUri() {
        return networkFileUri;
    }

    /**
     * The local file when it exists or the item has no network source, otherwise the network URL.
     */
    public Uri getContentUri() {
        if (getType() == PlayItemType.Network && !exists()) {
            return Uri.parse(networkFileUri);
        }
        return Uri.fromFile(getFile());
    }

    public int getDuration() {
        return duration;
    }

    public int getAnimType() {
        return animType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public boolean isCorrupt() {
        return corrupt;
    }

    public void setCorrupt(boolean corrupt) {
        this.corrupt = corrupt;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
