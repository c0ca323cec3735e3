package com.fenletor.media.playback;

import android.util.Log;

import com.fenletor.common.Debug;
import com.fenletor.layout.BaseLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Chooses what one view plays: today's weekday list, a special list on excluded dates, or a
 * fallback list. It walks the list by each item's playing flag, and every time check uses
 * PlaybackManager's possibly shifted clock.
 */
public class PlaybackController {

    private static final String TAG = PlaybackController.class.getSimpleName();

    /**
     * Fallback list of this controller only, used when no weekly list matches.
     */
    private List<PlayItem> mPlayList;

    private BaseLayout mediaObject;

    /**
     * Set when a forward step passes the end, and kept true even when looping wraps to 0. Only a
     * step landing inside the list clears it.
     */
    private boolean isLast = false;

    private boolean loop;

    /**
     * Parses both the excluded dates and today's date, so both become midnight in the default time
     * zone and compare equal on the same day.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    private List<PlayList> weeklyPlayLists = new ArrayList<>();

    private List<Date> excludingDayList = new ArrayList<>();

    /**
     * Set play list items as the current
     * playingList.
     *
     * @param list Playlist
     */
    public void setPlayList(List<PlayItem> list) {
        mPlayList = list;
    }

    public void setPlayList(String[] items) {
        // Builds a new fallback list, so today's weekly list is left as configured.
        mPlayList = new ArrayList<>();
        for (String uri : items) {
            mPlayList.add(new PlayItem(uri));
        }
    }

    /**
     * Method is used to create the PlayItem list
     * for the particular day in calender. Parse each
     * item node in day to fill the list.Each PlayItem have
     * fields `content`,`time`,`duration`,`animationType`.
     *
     * @param itemNodes playlistnode
     * @param networkUri prefix added to each item content
     * @return Particular day playlist items list
     */
    public ArrayList<PlayItem> createDailyPlayList(NodeList itemNodes, String networkUri) {

        ArrayList<PlayItem> itemList = new ArrayList<>();
        for(int j = 0; j < itemNodes.getLength(); j++) {
            Element itemNode = (Element) itemNodes.item(j);
            String time = itemNode.getAttribute("time");
            // The time attribute is "HH:mm-HH:mm": "08:30-17:00" gives start "08:30:00" and end
            // "17:00:00". Without a '-', substring throws StringIndexOutOfBoundsException.
            String startTime = time.substring(0, time.indexOf("-")) + ":00";
            String endTime = time.substring(time.indexOf("-") + 1) + ":00";
            // networkUri is prepended as is, with no separator added.
            itemList.add(new PlayItem(
                    networkUri + itemNode.getTextContent(),
                    itemNode.getAttribute("duration"),
                    itemNode.getAttribute("anim_type"),
                    startTime,
                    endTime));
        }
        return itemList;
    }

    /**
     * Parse weeklyplaylist xml configuration. Each weekly
     * list piece will contain day playlists and their
     * corresponding items.
     *
     * @param weeklyNode weekly playlist node
     * @param networkUri network path
     */
    public void setWeeklyPlayList(Element weeklyNode, String networkUri) {

        NodeList weekNodeList = weeklyNode.getElementsByTagName("playlist");
        for (int i = 0; i < weekNodeList.getLength(); i++) {
            Element weekNode = (Element) weekNodeList.item(i);

            PlayList playList = new PlayList();
            playList.setDay(weekNode.getAttribute("day"));
            NodeList itemNodes = weekNode.getElementsByTagName("item");

            List<PlayItem> itemList = createDailyPlayList(itemNodes, networkUri);
            playList.setPlayItemList(itemList);

            // Appends, so a second call adds more lists; getPlayList uses the first one whose day
            // matches.
            weeklyPlayLists.add(playList);
        }

        // Parse Excluding days
        NodeList excludingDayNodeList = weeklyNode.getElementsByTagName("excludingDays");

        if (excludingDayNodeList != null && excludingDayNodeList.getLength() > 0){

            Element excludingDaysNode = (Element) excludingDayNodeList.item(0);
            NodeList excludingDateNodeList = excludingDaysNode.getElementsByTagName("date");

            for (int j = 0; j < excludingDateNodeList.getLength(); j++) {

                // A date that does not parse is skipped after its stack trace is printed; later
                // dates are still read.
                try {
                    Date date = format.parse(excludingDateNodeList.item(j).getTextContent().replace('/', '-')); // config.xml writes yyyy/MM/dd
                    excludingDayList.add(date);
                } catch (DOMException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Return current day playlist based on current day in week.
     * If particular list does not exist today, returns last set playlist.
     *
     * @return List<PlayItem> based on today day configuration
     */
    public List<PlayItem> getPlayList() {

        // Created on demand so callers get an empty list, not null, when no weekly list matches.
        if (mPlayList == null)
            mPlayList = new ArrayList<>();

        Calendar calendar = PlaybackManager.getInstance().getCurrentTime();
        // Built in the same zero-padded yyyy-MM-dd shape as format, e.g. month 3 and day 7 give
        // "-03-07". Calendar months start at 0, hence the + 1.
        String currentDate = Integer.toString(calendar.get(Calendar.YEAR)) + "-";
        currentDate += String.format("%02d",(calendar.get(Calendar.MONTH) + 1)) + "-";
        currentDate += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

        // Check currentDate is in excluding day
        boolean isExcluding = false;
        Date dateObject = null;
        try {
            dateObject = format.parse(currentDate);

            for (Date date : excludingDayList) {
                if (date.compareTo(dateObject) == 0) {
                    isExcluding = true;
                }
            }
        } catch (ParseException e) {
            // On a parse failure isExcluding stays false and the weekday list is used.
            Log.d(TAG, e.toString(), e);
        }

        // return the exculding playlist if the current date is in Exluding days
        int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
        for (PlayList p : weeklyPlayLists) {

            String day = p.getDay();

            // On an excluded date only an "excluding" list counts. Without one, the fallback
            // mPlayList is returned, never the weekday list.
            if (isExcluding) { // Today is Excluding -> return excluding playlist

                if (day.equalsIgnoreCase("excluding")) {
                    return p.getPlayItemList();
                }
            } else { // Today is normal day -> return corresponding playlist

                if(day.equalsIgnoreCase(Integer.toString(dayWeek))){
                    return p.getPlayItemList();
                }
            }
        }

        // The returned list is live: callers change playing flags and times directly on its items.
        return mPlayList;
    }

    /**
     * Return current playing item. If an item is marked as
     * playing it is returned, otherwise the first available
     * item from playlist is returned.
     *
     * @return PlayItem current playing item in playlist
     */
    public PlayItem getCurrentItem() {
        Debug.write(TAG, "Get Current Item");
        List<PlayItem> playList = getPlayList();
        if(playList.isEmpty())
            return null;
        int nextIndex = -1;
        for(int i = 0; i < playList.size(); i++) {
            if(playList.get(i).isPlaying())
                nextIndex = i;
        }

        if(nextIndex == -1)
            nextIndex = 0;
        else
            return playList.get(nextIndex);

        int count = 0;
        while (count != playList.size()) {
            if(checkItemAvailable(playList.get(nextIndex)))
                break;

            nextIndex++;
            if(playList.size() == nextIndex)
                nextIndex = 0;

            count++;
        }

        return playList.get(nextIndex);
    }

    /**
     * Return next playing item by incrementing playlist index.
     * 1 element ahead from current index.
     *
     * @return PlayItem get next playing iem from array.
     */
    public PlayItem getNextItem() {
        return getItem(1);
    }

    /**
     * Return next playing item by decrementing playlist index.
     * 1 element behind from current index.
     *
     * @return PlayItem get next playing item from array.
     */
    public PlayItem getPreviousItem() {
        return getItem(-1);
    }

    /**
     * Contains logic to move one play item element forward or
     * backward by changing the corresponding array index.
     *
     * @param i item index ahead/behind to the current item
     * @return PlayItem get next/previous playing item from array.
     */
    public PlayItem getItem(int i){

        if (i > 0)
            Debug.write(TAG, "Get Next Item");
        if (i < 0)
            Debug.write(TAG, "Get Previous Item");

        List<PlayItem> playList = getPlayList();

        if(playList.isEmpty()){
            Log.d(TAG, "playlist is empty");
            return null;
        }
        Debug.write(TAG, "Playlist size is " + playList.size());

        int nextIndex = -1;
        for(int index=0; index < playList.size(); index++){
            if(playList.get(index).isPlaying()){
                playList.get(index).setPlaying(false);
                Log.d(TAG, "Playing item is " + playList.get(index).getFileName() + "(" + index + ")");

                // get next item `index`
                nextIndex = index + i;
                if(playList.size() <= nextIndex){ // last item
                    Debug.write(TAG, "the last item");
                    isLast = true;
                    // Loop check
                    if (loop) {
                        Debug.write(TAG, "Loop");
                        nextIndex = 0;
                    } else
                        return null;
                }
                else if (nextIndex < 0) { // first item
                    Debug.write(TAG, "the first item");
                    if (loop) {
                        Debug.write(TAG, "Loop");
                        nextIndex = playList.size() - 1;
                    }
                }
                else
                    isLast = false;

                Debug.write(TAG, "Next Item will be " + nextIndex);
                break;
            }
        }

        // With nothing playing, index 0 itself is checked first, so the step i is not applied to
        // it.
        if(nextIndex == -1) {
            Log.d(TAG, "Nothing is playing");
            nextIndex = 0;
        }

        // check item is available or not
        int count = 0;
        while (count != playList.size()) {
            if (checkItemAvailable(playList.get(nextIndex)))
                break;
            // Unavailable items are skipped in the direction of i; running past either end
            // wraps to the other end.
            nextIndex += i;
            if(playList.size() == nextIndex)
                nextIndex = 0;
            else if(nextIndex < 0)
                nextIndex = playList.size() - 1;

            count++;
        }
        Log.d(TAG, "Next item is " + playList.get(nextIndex).getFileName() + "(" + nextIndex + ")");

        // A count equal to the size means every item was checked and none is available.
        if(count == playList.size() || nextIndex == -1)
            return null;

        playList.get(nextIndex).setPlaying(true);
        return playList.get(nextIndex);
    }

    /**
     * Has item available check for the availability
     * of complete current playing list. based on
     * item availability.
     *
     * @return boolean true if playlist have any item else false
     */
    public boolean hasItemAvailable() {
        Debug.write(TAG, "Has Item Available?");
        boolean hasItem = false;

        List<PlayItem> playList = getPlayList();
        for(PlayItem item : playList){
            if(checkItemAvailable(item)){
                hasItem = true;
                break;
            }
        }
        return hasItem;
    }

    /**
     * Check item availability in between its two
     * configured times.
     * @param playItem Item which will check for valid interval function
     * @return true if the current time is within the item's interval and
     *         the item is not corrupt. An end time of 00:00 means the end
     *         of the current day.
     */
    public boolean checkItemAvailable(PlayItem playItem) {
        try {
            Debug.write(TAG, playItem.getStartTime() + " " + playItem.getEndTime() + " " + playItem.getFileName());
            Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();
            Calendar startTime = PlaybackManager.getInstance().ParseTime(playItem.getStartTime());
            Calendar endTime = PlaybackManager.getInstance().ParseTime(playItem.getEndTime());

            // for 00:00 -> 00:00
            if (playItem.getEndTime().equals("00:00") ||
                    playItem.getEndTime().equals("00:00:00")) {
                endTime.add(Calendar.DAY_OF_YEAR, 1);
            }

            // Inclusive at both ends: at a shared boundary time, the item ending then and the item
            // starting then both count as available.
            if (currentTime.compareTo(startTime) >= 0 && currentTime.compareTo(endTime) <= 0) {
                if (playItem.isCorrupt()) {
                    Debug.write(TAG, "Corrupted");
                    return false;
                }
                Debug.write(TAG, "Available");
                return true;
            } else {
                Debug.write(TAG, "Not Available");
                return false;
            }
        } catch (Exception e) {
            // ParseTime returns null for an unreadable time, and the resulting exception lands
            // here, so the item counts as unavailable.
            Log.e(TAG, "checkItemAvailable error", e);
        }

        return false;
    }

    /**
     * Return the item whose start time comes soonest
     * after the current time.
     *
     * @return PlayItem item is next available item.
     */
    public PlayItem getNextAvailableItem(){
        List<PlayItem> playList = getPlayList();
        Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();

        PlayItem nextItem = null;
        for(PlayItem item : playList){
            if(nextItem != null) {
                Calendar startTimeBefore = PlaybackManager.getInstance().ParseTime(nextItem.getStartTime());
                long diffMSecBefore = startTimeBefore.getTimeInMillis() - currentTime.getTimeInMillis();
                if (diffMSecBefore < 0) {
                    startTimeBefore.add(Calendar.DAY_OF_YEAR, 1);
                    diffMSecBefore = startTimeBefore.getTimeInMillis() - currentTime.getTimeInMillis();
                }

                Calendar startTime = PlaybackManager.getInstance().ParseTime(item.getStartTime());
                long diffMSec = startTime.getTimeInMillis() - currentTime.getTimeInMillis();
                if (diffMSec < 0) {
                    startTime.add(Calendar.DAY_OF_YEAR, 1);
                    diffMSec = startTime.getTimeInMillis() - currentTime.getTimeInMillis();
                }

                if (diffMSec < diffMSecBefore) {
                    nextItem = item;
                }
            }
            else{
                nextItem = item;
            }
        }

        return nextItem;
    }

    /**
     * Calculate next available Time. Add one day
     * if the time difference is not greater than
     * zero, then return the time difference calculated.
     * @param startTime start time
     * @return time difference in milliseconds
     */
    public long calculateNextAvailableTime (Calendar startTime) {
        Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();
        long diffMSec = startTime.getTimeInMillis() - currentTime.getTimeInMillis();
        if (diffMSec <= 0) {
            startTime.add(Calendar.DAY_OF_YEAR, 1);
            diffMSec = startTime.getTimeInMillis() - currentTime.getTimeInMillis();
        }
        return diffMSec;
    }

    /**
     * Change all palyItem's playing property in
     * play list to false.
     */
    public void resetPlayback(){
        List<PlayItem> playList = getPlayList();
        for(PlayItem item : playList){
            item.setPlaying(false);
        }
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public List<PlayList> getWeeklyPlayLists() {
        return weeklyPlayLists;
    }

    public void setWeeklyPlayLists(List<PlayList> weeklyPlayLists) {
        this.weeklyPlayLists = weeklyPlayLists;
    }

    public List<Date> getExcludingDayList() {
        return excludingDayList;
    }

    public void setExcludingDayList(List<Date> excludingDayList) {
        this.excludingDayList = excludingDayList;
    }

    public SimpleDateFormat getFormat() {
        return format;
    }

    public void setFormat(SimpleDateFormat format) {
        this.format = format;
    }

    public BaseLayout getMediaObject() {
        return mediaObject;
    }

    public void setMediaObject(BaseLayout obj) {
        mediaObject = obj;
    }
}
