package com.fenletor.media.playback;

import java.util.List;

/**
 * PlayList.java class Represent the playlist tag in xml
 *
 */
public class PlayList {
    /**
     * Matched case-insensitively by PlaybackController.getPlayList. It is a Calendar.DAY_OF_WEEK
     * number as text, where 1 is Sunday and 7 is Saturday, or "excluding" for the list used on
     * excluded dates.
     */
    private String day;
    private List<PlayItem> playItemList;

    /**
     * Get day for particular day set
     *
     * @return String Day value
     */
    public String getDay() {
        return day;
    }

    /**
     * Day value of particular playlist. Playback can be selected based on the day value mentioned in xml
     *
     * @param day Particular playlist day configuration
     */
    public void setDay(String day) {
        this.day = day;
    }

    /**
     * Items which are part of the playlist
     *
     * @return List<PlayItem> Items that exist in particular playlist
     */
    public List<PlayItem> getPlayItemList() {
        return playItemList;
    }

    /**
     * Items that exist in particular playlist
     *
     * @param playItemList List of items which exist in playlist
     */
    public void setPlayItemList(List<PlayItem> playItemList) {
        this.playItemList = playItemList;
    }
}
