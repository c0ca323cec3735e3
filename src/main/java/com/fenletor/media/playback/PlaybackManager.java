/*
 * Process-wide registry of playback controllers keyed by string, plus a shared clock that
 * controllers read through getCurrentTime. setMarkUpTime shifts that clock by recording how far
 * real time is from a given HH:mm or HH:mm:ss, and every later reading subtracts that offset, so
 * item availability is judged against the shifted time. The remaining methods walk all registered
 * controllers to restart their layouts, rewrite a boundary time in their current play items, or
 * collect the distinct boundary times.
 */
package com.fenletor.media.playback;

import android.util.Log;

import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.image.ImageShowcase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PlaybackManager {
    private static final String TAG = PlaybackManager.class.getSimpleName();

    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile PlaybackManager instance = null;

    private ConcurrentHashMap<String, PlaybackController> playbackControllers = null;

    private String markUpTime = "";

    /**
     * Milliseconds subtracted from each clock reading; 0 leaves real time unchanged.
     */
    private long markUpInterval = 0;

    /**
     * Instances made directly keep their own controller map and offset, separate from the one
     * getInstance returns.
     */
    public PlaybackManager() {
        playbackControllers = new ConcurrentHashMap<String, PlaybackController>();

    }

    /**
     * The second null check inside the lock keeps two racing threads from each creating an
     * instance.
     */
    public static PlaybackManager getInstance() {
        if (instance == null) {
            synchronized (PlaybackManager.class) {
                if (instance == null) {
                    instance = new PlaybackManager();
                }
            }
        }
        return instance;
    }

    public ConcurrentHashMap<String, PlaybackController> getPlaybackControllers() {
        return playbackControllers;
    }

    public void setPlaybackControllers(ConcurrentHashMap<String, PlaybackController> playbackControllers) {
        this.playbackControllers = playbackControllers;
    }

    public PlaybackController getPlaybackController(String key) {
        return playbackControllers.get(key);
    }

    /**
     * The null check covers a map cleared through setPlaybackControllers; a repeated key replaces
     * the earlier controller.
     */
    public void addPlaybackController(String key, PlaybackController controller) {
        if (playbackControllers == null)
            playbackControllers = new ConcurrentHashMap<>();

        playbackControllers.put(key, controller);
    }

    public PlaybackController createPlaybackController(String key) {
        PlaybackController controller = new PlaybackController();
        addPlaybackController(key, controller);
        return controller;
    }

    /**
     * Links controller and layout both ways; the controller is already registered before the
     * layout is touched, so layout must not be null.
     */
    public PlaybackController createPlaybackController(String key, BaseLayout layout) {
        PlaybackController controller = new PlaybackController();
        addPlaybackController(key, controller);

        controller.setMediaObject(layout);
        layout.setPlaybackController(controller);

        return controller;
    }

    /**
     * Calendar.getInstance yields a fresh Calendar each call, so callers may add days to the
     * result without affecting others.
     */
    public Calendar getCurrentTime() {
        return markupTime(Calendar.getInstance());
    }

    /**
     * Keeps the shifted current date and replaces only the time of day, so "07:30" becomes today
     * at 07:30:00 with the clock's milliseconds. Malformed input, such as a single part or
     * non-numbers, returns null.
     */
    public Calendar ParseTime (String str) {
        Calendar calendar = null;

        // HH:mm:ss or HH:mm
        try {
            String[] arrStr = str.split(":");
            calendar = getCurrentTime();

            // With more than three parts the seconds stay as read from the clock.
            if (arrStr.length == 2) {
                calendar.set(Calendar.SECOND, 0);
            } else if (arrStr.length == 3) {
                calendar.set(Calendar.SECOND, Integer.parseInt(arrStr[2]));
            }

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrStr[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(arrStr[1]));
        } catch (Exception e) {
            Log.e(TAG, "checkItemAvailable error", e);
            return null;
        }

        return calendar;
    }

    /**
     * Mutates and returns the same Calendar it receives.
     */
    public Calendar markupTime (Calendar calendar) {

        if (markUpInterval != 0) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() - markUpInterval);
        }

        return calendar;
    }

    public String getMarkUpTime() {
        return markUpTime;
    }

    public void setMarkUpTime(String markUpTime) {
        // parse
        Calendar current = Calendar.getInstance();
        Calendar markup = null;

        // An empty string resets the offset to zero; unparseable input returns early and leaves
        // both offset and markUpTime unchanged.
        if (! markUpTime.isEmpty()) {
            markup = ParseTime(markUpTime);
            if (markup == null)
                return;
            // Example with no prior offset: at real 14:00, "09:30" gives 16,200,000 ms, so the
            // clock then reads 09:30 and advances normally. A later markup such as "18:00" gives a
            // negative interval and moves the clock ahead.
            markUpInterval = current.getTimeInMillis() - markup.getTimeInMillis();
        } else {
            markUpInterval = 0;
        }
        this.markUpTime = markUpTime;
    }

    /**
     * Restart every controller's media object,
     * in order to regenerate the playlist after
     * the time changes.
     */
    public void restartAllMediaObjects() {

        // Controllers without a media object are skipped.
        Collection<PlaybackController> controllers = getPlaybackControllers().values();

        for (PlaybackController controller: controllers) {

            if (controller.getMediaObject() != null) {
                controller.getMediaObject().restart();
            }
        }
    }

    /**
     * Replace a time value in all play items and restart
     * affected image showcases.
     * @param beforeTime time value to replace
     * @param newTime replacement time value
     */
    public void applyTimeIntervalChange(String beforeTime, String newTime) {

        Collection<PlaybackController> controllers = getPlaybackControllers().values();

        for (PlaybackController controller : controllers) {
            // getPlayList returns only today's list (weekly, excluding-day or fallback), so other
            // days' items keep their old times.
            List<PlayItem> playList = controller.getPlayList();
            boolean anyMatched = false;

            for (PlayItem item : playList) {
                boolean matched = item.getStartTime().equals(beforeTime) || item.getEndTime().equals(beforeTime);
                // Matching uses exact string equality, so "08:00" does not match "08:00:00".
                anyMatched |= matched;
                if (item.getStartTime().equals(beforeTime))
                    item.setStartTime(newTime);

                if (item.getEndTime().equals(beforeTime))
                    item.setEndTime(newTime);
            }

            // Only ImageShowcase layouts are restarted; other layouts keep running with the edited
            // times.
            if (anyMatched
                    && (controller.getMediaObject() instanceof ImageShowcase)) {
                controller.getMediaObject().restart();
            }
        }
    }

    /**
     * Collect the start and end times of all play items
     * of every controller. Each value is added only once.
     * @return time lines of ALl view in configuration
     */
    public ArrayList<String> getTimeListFromAllViews() {
        // Order follows first appearance, start before end per item; duplicates are found by a
        // linear contains scan.
        ArrayList<String> list = new ArrayList<>();
        Collection<PlaybackController> controllers = getPlaybackControllers().values();
        for (PlaybackController controller : controllers) {
            List<PlayItem> playList = controller.getPlayList();

            for (PlayItem item : playList) {
                if (!list.contains(item.getStartTime()))
                    list.add(item.getStartTime());

                if (!list.contains(item.getEndTime()))
                    list.add(item.getEndTime());

            }
        }

        return list;
    }
}
