/*
 * Builds playlist XML from small string helpers, hands it to a fresh PlaybackController through
 * setWeeklyPlayList, and checks what getPlayList, checkItemAvailable and the stepping methods
 * return. Time comes from the PlaybackManager singleton, so the date helpers read the same clock
 * the controller uses. Tests that need a fixed time of day set it before building the controller,
 * and resetClock clears that setting after each test.
 */
package com.fenletor.media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The rules PlaybackController schedules by: which day's list plays, excluded dates, item time
 * windows and stepping through the list. The clock is set through PlaybackManager.setMarkUpTime.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaybackControllerTest {

    /**
     * Passed with each weekly list and put in front of PlayItem names; the assertions expect
     * getFileName to return only the part after it.
     */
    private static final String DIR = "/signage/media/image/";

    @After
    public void resetClock() {
        // The singleton outlives each test, so the mark-up time is reset to an empty string
        // afterwards to keep one test's clock out of the next.
        PlaybackManager.getInstance().setMarkUpTime("");
    }

    private static int today() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7.
        return PlaybackManager.getInstance().getCurrentTime().get(Calendar.DAY_OF_WEEK);
    }

    private static int otherDay() {
        // Maps 7 to 1 and any other day d to d+1 (3 gives 4), so the result never equals today.
        return today() % 7 + 1;
    }

    private static String todayDate() {
        Calendar c = PlaybackManager.getInstance().getCurrentTime();
        // MONTH is zero-based, hence the +1; the result has the yyyy-MM-dd form used in the
        // excludingDays dates.
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static Element layout(String body) throws Exception {
        String xml = "<layout id=\"image1\" type=\"IMAGE\">" + body + "</layout>";
        // Parses with the JDK DOM parser and returns the layout element, whose children are the
        // playlists and the excludingDays block.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    /**
     * The day is either a weekday number from today or otherDay, or the word "excluding" for the
     * holiday list.
     */
    private static String playlist(Object day, String... items) {
        StringBuilder sb = new StringBuilder("<playlist day=\"" + day + "\">");
        for (String item : items) sb.append(item);
        return sb.append("</playlist>").toString();
    }

    private static String item(String name, String time) {
        // Every item gets duration 5 and anim type 1, the values
        // itemsKeepTheirAttributesAndWindowGetsSeconds expects.
        return "<item time=\"" + time + "\" duration=\"5\" anim_type=\"1\">" + name + "</item>";
    }

    private static PlaybackController controller(String body) throws Exception {
        PlaybackController controller = new PlaybackController();
        controller.setWeeklyPlayList(layout(body), DIR);
        return controller;
    }

    private static List<String> names(List<PlayItem> items) {
        List<String> names = new ArrayList<>();
        for (PlayItem item : items) names.add(item.getFileName());
        return names;
    }

    // --- weekly list and excluded days ---

    @Test
    public void todaysWeekdayListIsPlayed() throws Exception {
        // The other day's list comes first, so the test shows that the day attribute, not document
        // order, picks the list.
        PlaybackController controller = controller(
                playlist(otherDay(), item("other.jpg", "00:00-00:00"))
                        + playlist(today(), item("a.jpg", "00:00-00:00"), item("b.jpg", "00:00-00:00")));

        assertEquals(Arrays.asList("a.jpg", "b.jpg"), names(controller.getPlayList()));
    }

    @Test
    public void itemsKeepTheirAttributesAndWindowGetsSeconds() throws Exception {
        PlayItem item = controller(playlist(today(), item("a.jpg", "08:30-17:00")))
                .getPlayList().get(0);

        // The window "08:30-17:00" is split into start and end, each with ":00" seconds appended.
        assertEquals("08:30:00", item.getStartTime());
        assertEquals("17:00:00", item.getEndTime());
        assertEquals(5, item.getDuration());
        assertEquals(1, item.getAnimType());
    }

    @Test
    public void withoutAListForTodayTheFallbackListIsPlayed() throws Exception {
        PlaybackController controller = controller(playlist(otherDay(), item("other.jpg", "00:00-00:00")));
        List<PlayItem> fallback = new ArrayList<>();
        fallback.add(new PlayItem(DIR + "fallback.jpg"));
        controller.setPlayList(fallback);

        // assertSame requires the exact list given to setPlayList, not a copy.
        assertSame(fallback, controller.getPlayList());
    }

    @Test
    public void onAnExcludedDateTheExcludingListReplacesTheWeekdayList() throws Exception {
        PlaybackController controller = controller(
                playlist(today(), item("weekday.jpg", "00:00-00:00"))
                        + playlist("excluding", item("holiday.jpg", "00:00-00:00"))
                        + "<excludingDays><date>" + todayDate() + "</date></excludingDays>");

        // Only the excluding list's item remains; the weekday item is gone.
        assertEquals(Arrays.asList("holiday.jpg"), names(controller.getPlayList()));
    }

    @Test
    public void onAnExcludedDateWithoutExcludingListTheWeekdayListIsNotPlayed() throws Exception {
        PlaybackController controller = controller(
                playlist(today(), item("weekday.jpg", "00:00-00:00"))
                        + "<excludingDays><date>" + todayDate() + "</date></excludingDays>");
        List<PlayItem> fallback = new ArrayList<>();
        controller.setPlayList(fallback);

        // The empty fallback comes back even though today has a weekday list, so the excluded date
        // alone takes that list away.
        assertSame(fallback, controller.getPlayList());
    }

    @Test
    public void anotherExcludedDateLeavesTheWeekdayList() throws Exception {
        PlaybackController controller = controller(
                playlist(today(), item("weekday.jpg", "00:00-00:00"))
                        + playlist("excluding", item("holiday.jpg", "00:00-00:00"))
                        + "<excludingDays><date>2001-01-01</date></excludingDays>");

        // The listed date is not today, so the exclusion does not apply.
        assertEquals(Arrays.asList("weekday.jpg"), names(controller.getPlayList()));
    }

    // --- time windows ---

    @Test
    public void anItemIsAvailableOnlyInsideItsWindow() {
        PlaybackController controller = new PlaybackController();
        PlayItem item = new PlayItem(DIR + "a.jpg", "5", "0", "09:00:00", "10:00:00");

        // Checks 30 seconds on either side of each window edge: before the start it is false, just
        // after the start and just before the end it is true, and past the end it is false.
        PlaybackManager.getInstance().setMarkUpTime("08:59:30");
        assertFalse(controller.checkItemAvailable(item));
        PlaybackManager.getInstance().setMarkUpTime("09:00:30");
        assertTrue(controller.checkItemAvailable(item));
        PlaybackManager.getInstance().setMarkUpTime("09:59:30");
        assertTrue(controller.checkItemAvailable(item));
        PlaybackManager.getInstance().setMarkUpTime("10:00:30");
        assertFalse(controller.checkItemAvailable(item));
    }

    @Test
    public void anEndTimeOfMidnightMeansTheEndOfTheDay() {
        PlaybackController controller = new PlaybackController();
        // The mark-up time is given here without seconds, as HH:mm.
        PlaybackManager.getInstance().setMarkUpTime("23:30");

        // At 23:30, both a window from 22:00 to 00:00 and a window from 00:00 to 00:00 count as
        // open.
        assertTrue(controller.checkItemAvailable(new PlayItem(DIR + "a.jpg", "5", "0", "22:00:00", "00:00:00")));
        assertTrue(controller.checkItemAvailable(new PlayItem(DIR + "b.jpg", "5", "0", "00:00:00", "00:00:00")));
    }

    @Test
    public void aCorruptItemIsNeverAvailable() {
        PlaybackController controller = new PlaybackController();
        PlayItem item = new PlayItem(DIR + "a.jpg", "5", "0", "00:00:00", "00:00:00");
        item.setCorrupt(true);

        // The corrupt flag makes the item unavailable even though its window covers the whole day.
        assertFalse(controller.checkItemAvailable(item));
    }

    @Test
    public void steppingSkipsItemsOutsideTheirWindowAndLoops() throws Exception {
        // At 09:30 early.jpg (07:00-08:00) is closed while b.jpg and c.jpg are open, so stepping
        // forward gives b, then c, then wraps past early back to b.
        PlaybackManager.getInstance().setMarkUpTime("09:30");
        PlaybackController controller = controller(playlist(today(),
                item("early.jpg", "07:00-08:00"),
                item("b.jpg", "09:00-10:00"),
                item("c.jpg", "08:00-12:00")));
        controller.setLoop(true);

        assertEquals("b.jpg", controller.getNextItem().getFileName());
        assertEquals("c.jpg", controller.getNextItem().getFileName());
        assertEquals("b.jpg", controller.getNextItem().getFileName());
        assertTrue(controller.isLast());
        // getCurrentItem returns the item most recently given by getNextItem without moving on.
        assertEquals("b.jpg", controller.getCurrentItem().getFileName());
        // stepping back past the unavailable first item wraps to the last
        assertEquals("c.jpg", controller.getPreviousItem().getFileName());
    }

    @Test
    public void withNothingInItsWindowThereIsNoNextItemButTheSoonestStartIsKnown() throws Exception {
        // At 06:00 neither window has opened yet.
        PlaybackManager.getInstance().setMarkUpTime("06:00");
        PlaybackController controller = controller(playlist(today(),
                item("noon.jpg", "12:00-13:00"),
                item("morning.jpg", "08:00-09:00")));

        assertFalse(controller.hasItemAvailable());
        assertNull(controller.getNextItem());
        // morning.jpg is listed second but starts sooner, so the soonest start decides, not list
        // order.
        assertEquals("morning.jpg", controller.getNextAvailableItem().getFileName());
    }
}
