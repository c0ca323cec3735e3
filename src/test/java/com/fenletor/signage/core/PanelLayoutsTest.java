/*
 * Builds panels from hand-written config.xml strings and checks the views each layout type
 * produces, on a 960×540 landscape mdpi screen with the main looper paused, so posted work and
 * time advance only when a test idles it. setUp recreates the local signage directory with image
 * files and two one-byte videos and turns the "online" preference off. Each test then calls build,
 * which writes the config, runs PanelBuilder and drains the looper. Helpers compose XML (item,
 * layout, window), search the view tree (find, collectTexts, collectViews) and feed input (keys,
 * fling). tearDown destroys the builder and resets PlaybackManager's controllers and mark-up time,
 * since that singleton outlives a single test.
 */
package com.fenletor.signage.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.fenletor.media.playback.PlaybackManager;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.signage.MainApplication;
import com.fenletor.signage.R;
import com.fenletor.view.DateTimeView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The panel as PanelActivity builds it: PanelBuilder.build() with the "online" preference off
 * plays the local config.xml and media, through UIManager, into each layout class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w960dp-h540dp-land-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class PanelLayoutsTest {
    /**
     * Image bytes written under every image file name setUp creates.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * The host activity: PanelBuilder adds its views here, and region() looks them up here.
     */
    private FragmentActivity activity;
    /**
     * Kept so tearDown can remove and destroy it; stays null if a test fails before build.
     */
    private PanelBuilder builder;

    @Before
    public void setUp() throws Exception {
        // Cleared first, so files left by an aborted earlier run don't join this test's media.
        deleteTree(new File(ConfigManager.LOCAL_SIGNAGE_ROOT_DIR));
        // a.png and b.png feed slideshows, night.png is used for items not yet due, holiday.png
        // for the excluded-day list.
        for (String name : new String[]{"a.png", "b.png", "night.png", "holiday.png"}) {
            write(ConfigManager.LOCAL_IMAGE_DIR + "/" + name, PNG);
        }
        // The video files are never decoded; VideoView is shadowed and the tests only read the URI
        // it was given.
        write(ConfigManager.LOCAL_VIDEO_DIR + "/v1.mp4", new byte[]{1});
        write(ConfigManager.LOCAL_VIDEO_DIR + "/v2.mp4", new byte[]{2});
        // ImageLoader is a singleton that an earlier test in the same run may already have set up;
        // the guard initialises it only the first time.
        if (!ImageLoader.getInstance().isInited()) MainApplication.initImageLoader(org.robolectric.RuntimeEnvironment.getApplication());
        // setup() brings the host to resumed before any panel is built into it.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // "online" off makes the builder use the local config.xml; the update URL is a loopback
        // address on port 1, so no request leaves the machine.
        activity.getSharedPreferences("GoSignage", Context.MODE_PRIVATE).edit()
                .putBoolean("online", false).putString("updateURL", "http://127.0.0.1:1").commit();
    }

    @After
    public void tearDown() {
        // The Choreographer pause is static, so a test that set it would otherwise leave later
        // tests without frames.
        ShadowChoreographer.setPaused(false);
        if (builder != null) {
            builder.removeAllViews();
            builder.destroy();
        }
        // The controllers are looked up by layout id, so an "image1" controller left here would be
        // seen by the next test.
        PlaybackManager.getInstance().getPlaybackControllers().clear();
        // Two tests set a mark-up time; overwriting it keeps later tests from inheriting it.
        PlaybackManager.getInstance().setMarkUpTime("");
        deleteTree(new File(ConfigManager.LOCAL_SIGNAGE_ROOT_DIR));
    }

    private static void write(String path, byte[] data) throws Exception {
        // mkdirs creates any missing parent directories; Files.write then replaces a file that
        // already exists.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), data);
    }

    private static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        // Children go first because File.delete does not remove a directory that still has
        // entries.
        f.delete();
    }

    /** "HH:mm-HH:mm" from now+fromMin to now+toMin. */
    private static String window(int fromMin, int toMin) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        long now = System.currentTimeMillis();
        // At 14:30, window(60, 61) gives "15:30-15:31", an item not due yet, and window(-1, 1)
        // gives "14:29-14:31", one due now; the 60000L keeps the product in long arithmetic.
        return f.format(new Date(now + fromMin * 60000L)) + "-" + f.format(new Date(now + toMin * 60000L));
    }

    /**
     * A time window spanning midnight to 23:59, used for items the tests want due all day.
     */
    private static final String ALWAYS = "00:00-23:59";

    private static String item(String text, String time, int duration, int anim) {
        // item("a.png", ALWAYS, 5, 1) gives <item time="00:00-23:59" duration="5"
        // anim_type="1">a.png</item>; the text is a media file name or ticker text, and duration
        // counts seconds, as the slideshow test's idling shows.
        return "<item time=\"" + time + "\" duration=\"" + duration + "\" anim_type=\"" + anim + "\">" + text + "</item>";
    }

    private static String layout(String attrs, String... items) {
        // The playlist's day is today's DAY_OF_WEEK (1 for Sunday through 7 for Saturday), so
        // every item given here belongs to today's list; attrs is pasted in as raw XML attributes.
        return "<layout " + attrs + "><playlist day=\"" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "\">"
                + String.join("", items) + "</playlist></layout>";
    }

    private void build(String config) throws Exception {
        // The config must be on disk before build() runs, because the builder reads it from
        // CONFIG_FULL_PATH.
        write(ConfigManager.CONFIG_FULL_PATH, config.getBytes(StandardCharsets.UTF_8));
        builder = new PanelBuilder(activity);
        builder.build();
        // Drains what build() posted, so the initial views exist when the test starts checking.
        idle();
    }

    private static void idle() {
        // Runs every task due at the current looper time without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls for up to ten seconds of wall time, idling the looper between checks, for results
        // that arrive from other threads, such as loaded images.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails here with a message instead of
        // passing silently.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private ViewGroup region(int id) {
        // The tests expect version-2 regions under view ids 1, 2, 3… in config order, and
        // version-1 regions under the R.id ids.
        return activity.findViewById(id);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // A depth-first search in which the root itself counts; the first match wins and null
        // means none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int background(View v) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static String current(String tag) {
        // Throws NullPointerException if no controller exists for that layout id or it has no
        // current item.
        return PlaybackManager.getInstance().getPlaybackController(tag).getCurrentItem().getFileName();
    }

    private static void keys(View target, int... codes) {
        for (int code : codes) {
            // Each key goes down and then up, in the given order, so the keypad sees the digits as
            // typed.
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private static List<String> spoken() {
        // The shadow records text passed to the last TextToSpeech created; an empty list means
        // none was created.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<>() : shadowOf(tts).getSpokenTextList();
    }

    // --- version 2: placement, colours, and one of every layout type ---

    @Test
    public void version2PlacesEachLayoutWithItsColoursAndContent() throws Exception {
        // Colours are six hex digits without '#' and are expected back fully opaque, e.g. 000080
        // becomes 0xFF000080. At mdpi the positions and sizes land in pixels unscaled, so a
        // 480-wide layout is half the 960-pixel width.
        build("<signage version=\"2\" layout=\"101\" bg_color=\"000080\">"
                + layout("id=\"image1\" type=\"IMAGE\" width=\"480\" height=\"270\" left=\"0\" top=\"0\" bg_color=\"112233\"",
                        item("a.png", ALWAYS, 5, 1))
                + layout("id=\"video1\" type=\"VIDEO\" width=\"480\" height=\"270\" left=\"480\" top=\"0\"", item("v1.mp4", ALWAYS, 0, 0))
                + layout("id=\"text1\" type=\"TEXT\" width=\"960\" height=\"60\" left=\"0\" top=\"480\" font_color=\"FF0000\" font_size=\"30\"",
                        item("Hello", ALWAYS, 0, 0), item("Later", window(60, 61), 0, 0), item("World", window(-1, 1), 0, 0))
                + layout("id=\"web1\" type=\"WEBPAGE\" value1=\"http://127.0.0.1:1/page.html\" width=\"240\" height=\"210\" left=\"0\" top=\"270\"")
                + layout("id=\"q1\" type=\"QUEUE\" width=\"240\" height=\"210\" left=\"240\" top=\"270\" font_color=\"FFFF00\" value1=\""
                        + "{&quot;direction&quot;:&quot;N&quot;,&quot;numOfRow&quot;:3,&quot;numOfCol&quot;:2,&quot;numberLength&quot;:3,"
                        + "&quot;title&quot;:&quot;Collect&quot;,&quot;titleFontSize&quot;:20,&quot;queueFontSize&quot;:30,&quot;callNumber&quot;:true}\"")
                + layout("id=\"clock1\" type=\"DATETIME\" width=\"240\" height=\"210\" left=\"480\" top=\"270\" font_color=\"00FF00\" font_size=\"40\"")
                + layout("id=\"lb1\" type=\"LOOKBOOK\" width=\"240\" height=\"210\" left=\"720\" top=\"270\"")
                + "</signage>");

        assertEquals(0xFF000080, background(region(R.id.bg)));
        ViewGroup image = region(1);
        // web1 is the fourth layout, so its region has id 4.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) region(4).getLayoutParams();
        assertEquals(240, lp.width);
        assertEquals(210, lp.height);
        assertEquals(0, lp.leftMargin);
        assertEquals(270, lp.topMargin);
        assertEquals(480, ((RelativeLayout.LayoutParams) region(2).getLayoutParams()).leftMargin);
        assertEquals(0xFF112233, background(image));

        // The image is loaded off the main thread, so the test waits for the ImageView to appear.
        await(() -> find(image, ImageView.class) != null);
        assertEquals("a.png", current("image1"));
        // The video region plays the file from the local video directory.
        assertTrue(shadowOf(find(region(2), VideoView.class)).getVideoURIString().endsWith("/video/v1.mp4"));
        TextView ticker = find(region(3), TextView.class);
        // Only due items are joined: "Hello" (all day) and "World" (one minute either side of
        // now); "Later" opens an hour from now and is left out.
        assertEquals("Hello      World", ticker.getText().toString());
        // font_size 30 becomes a 30-pixel text size at mdpi, and FF0000 becomes Color.RED.
        assertEquals(30f, ticker.getTextSize(), 0.01);
        assertEquals(Color.RED, ticker.getCurrentTextColor());
        assertEquals("http://127.0.0.1:1/page.html", shadowOf(find(region(4), WebView.class)).getLastLoadedUrl());
        TextView clock = find(region(6), DateTimeView.class);
        // The clock's text begins with today's date in yyyy-MM-dd form.
        assertTrue(clock.getText().toString().startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
        assertEquals(40f, clock.getTextSize(), 0.01);
        assertEquals(Color.GREEN, clock.getCurrentTextColor());
        // Only checks that some text in the region contains the type name.
        assertTrue(find(region(7), TextView.class).getText().toString().contains("LOOKBOOK"));

        // QUEUE: keypad entry redraws the grid in the layout's colour and the number is called
        EditText keypad = find(region(5), EditText.class);
        // Keys 1 and 2 followed by Enter submit "12".
        keys(keypad, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER);
        idle();
        List<String> cells = new ArrayList<>();
        collectTexts(region(5), cells);
        // numberLength 3 pads "12" with zeros to "012"; the title "Collect" is drawn in the grid
        // too.
        assertTrue(cells.toString(), cells.contains("Collect") && cells.contains("012"));
        // With callNumber true, the unpadded "12" is spoken.
        assertTrue(spoken().toString(), spoken().contains("12"));
    }

    private static void collectTexts(View v, List<String> out) {
        // The keypad's EditText is skipped so its typed text isn't mistaken for a grid cell.
        if (v instanceof TextView && !(v instanceof EditText)) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void multiplePanelQueueLeavesTheNumberToMqttWhenConnected() throws Exception {
        // Same queue as above but with multiplePanel true, and no MQTT connection reported yet.
        build("<signage version=\"2\" layout=\"101\">"
                + layout("id=\"q1\" type=\"QUEUE\" width=\"480\" height=\"270\" left=\"0\" top=\"0\" font_color=\"FFFFFF\" value1=\""
                + "{&quot;direction&quot;:&quot;N&quot;,&quot;numOfRow&quot;:3,&quot;numOfCol&quot;:2,&quot;numberLength&quot;:3,&quot;queueFontSize&quot;:30,&quot;multiplePanel&quot;:true}\"")
                + "</signage>");
        EditText keypad = find(region(1), EditText.class);
        // Submitting 5 while offline is drawn locally, padded to "005".
        keys(keypad, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER);
        idle();
        List<String> cells = new ArrayList<>();
        collectTexts(region(1), cells);
        assertTrue("offline: shown here", cells.contains("005"));

        // Posting ConnectionStatus(true) on the default EventBus tells the queue layout the broker
        // is connected.
        EventBus.getDefault().post(new MQTTManager.Event.ConnectionStatus(true));
        keys(keypad, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER);
        idle();
        cells.clear();
        collectTexts(region(1), cells);
        assertFalse("connected: left to the broker's echo", cells.contains("006"));
    }

    // --- version 1: the fixed table ---

    @Test
    public void version1Layout4HasASlideshowAndVisibleQueueNumbers() throws Exception {
        // No version attribute makes this a version-1 config; layout 4 puts the slideshow in
        // image1Layout and the queue keypad in image2Layout.
        build("<signage layout=\"4\">" + layout("id=\"image1\" type=\"IMAGE\"", item("a.png", ALWAYS, 5, 1)) + "</signage>");

        await(() -> find(region(R.id.image1Layout), ImageView.class) != null);
        EditText keypad = find(region(R.id.image2Layout), EditText.class);
        keys(keypad, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        idle();
        TextView number = null;
        List<TextView> all = new ArrayList<>();
        collectViews(region(R.id.image2Layout), all);
        // This version-1 queue pads 7 to four digits, "0007".
        for (TextView t : all) if (t.getText().toString().equals("0007")) number = t;
        assertNotNull(number);
        // A nonzero alpha means the number is actually visible and not transparent.
        assertTrue(Color.alpha(number.getCurrentTextColor()) > 0);
    }

    private static void collectViews(View v, List<TextView> out) {
        // Unlike collectTexts, this keeps EditText views too.
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectViews(((ViewGroup) v).getChildAt(i), out);
    }

    // --- IMAGE and SWIPEIMAGE ---

    @Test
    public void onAnExcludedDateImageAndTickerPlayTheExcludingList() throws Exception {
        // The yyyy/MM/dd form is the one the excludingDays date uses.
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        String excluding = "<excludingDays><date>" + today + "</date></excludingDays>";
        build("<signage version=\"2\" layout=\"101\">"
                + layout("id=\"image1\" type=\"IMAGE\" width=\"480\" height=\"270\" left=\"0\" top=\"0\"", item("a.png", ALWAYS, 5, 1))
                        .replace("</layout>", "<playlist day=\"excluding\">" + item("holiday.png", ALWAYS, 5, 1) + "</playlist>" + excluding + "</layout>")
                + layout("id=\"text1\" type=\"TEXT\" width=\"960\" height=\"60\" left=\"0\" top=\"480\" font_color=\"FFFFFF\"", item("Weekday", ALWAYS, 0, 0))
                        .replace("</layout>", "<playlist day=\"excluding\">" + item("Holiday", ALWAYS, 0, 0) + "</playlist>" + excluding + "</layout>")
                + "</signage>");

        // Today is in excludingDays, so the excluding list is expected to replace today's list for
        // the image region and for the ticker.
        assertEquals("holiday.png", current("image1"));
        assertEquals("Holiday", find(region(2), TextView.class).getText().toString());
    }

    @Test
    public void slideshowShowsEachDueItemForItsDurationWithTheTransitionItNames() throws Exception {
        build("<signage version=\"2\" layout=\"101\">"
                + layout("id=\"image1\" type=\"IMAGE\" width=\"480\" height=\"270\" left=\"0\" top=\"0\"",
                        item("a.png", ALWAYS, 5, 1), item("night.png", window(60, 61), 5, 1), item("b.png", ALWAYS, 10, 5))
                + "</signage>");
        // The region's first child is the container that holds the image views.
        ViewGroup container = (ViewGroup) region(1).getChildAt(0);
        await(() -> container.getChildCount() == 1);
        assertEquals("a.png", current("image1"));
        ShadowChoreographer.setPaused(true); // no frames: each transition stays set until the test ends it

        // Advancing by a.png's 5-second duration skips night.png and starts the change to b.png.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // During a transition the outgoing and incoming views sit side by side in the container.
        await(() -> container.getChildCount() == 2);
        assertEquals("b.png", current("image1"));
        // Leaving a.png (anim_type 1) gives the incoming view an AlphaAnimation.
        assertTrue(container.getChildAt(1).getAnimation() instanceof AlphaAnimation);
        endAnimations(container);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Once the animation has ended and 500 ms have passed, the outgoing view has been removed.
        assertEquals(1, container.getChildCount());

        // b.png began at the 5-second mark and 9.5 s have passed since then, so it is still shown;
        // one more second passes its 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("b.png", current("image1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> container.getChildCount() == 2);
        assertEquals("a.png", current("image1"));
        // Leaving b.png (anim_type 5) gives a TranslateAnimation, so the outgoing item's anim_type
        // picks the transition.
        assertTrue(container.getChildAt(1).getAnimation() instanceof TranslateAnimation);
    }

    @Test
    public void aSingleImageWaitingForItsTimeAppearsWhenItOpens() throws Exception {
        // The test relies on this making the player treat 09:59:57 as the current time, three
        // seconds before the item's 10:00 window opens.
        PlaybackManager.getInstance().setMarkUpTime("09:59:57");
        build("<signage version=\"2\" layout=\"101\">"
                + layout("id=\"image1\" type=\"IMAGE\" width=\"480\" height=\"270\" left=\"0\" top=\"0\"", item("a.png", "10:00-11:00", 5, 1))
                + "</signage>");
        ViewGroup container = (ViewGroup) region(1).getChildAt(0);
        assertEquals(0, container.getChildCount());
        await(() -> {
            // Each poll advances the looper clock by one second, so the image appears after about
            // three polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return container.getChildCount() == 1;
        });
    }

    @Test
    public void anImageWithNoListTodayStaysEmptyAndShowsTomorrowsList() throws Exception {
        // Three seconds before midnight, with today excluded and no excluding list, so today has
        // nothing to show.
        PlaybackManager.getInstance().setMarkUpTime("23:59:57");
        // DAY_OF_WEEK runs from 1 to 7, so Saturday (7) wraps to Sunday (1) and Tuesday (3)
        // becomes 4.
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
        String excluded = "<excludingDays><date>" + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()) + "</date></excludingDays>";
        build("<signage version=\"2\" layout=\"101\">"
                + layout("id=\"image1\" type=\"IMAGE\" width=\"480\" height=\"270\" left=\"0\" top=\"0\"", item("a.png", ALWAYS, 5, 1))
                        .replace("</layout>", "<playlist day=\"" + tomorrow + "\">" + item("b.png", ALWAYS, 5, 1) + "</playlist>" + excluded + "</layout>")
                + "</signage>");
        ViewGroup container = (ViewGroup) region(1).getChildAt(0);
        assertEquals(0, container.getChildCount());
        await(() -> {
            // Sixty seconds per poll carries the clock past midnight, when tomorrow's list with
            // b.png takes over.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            return container.getChildCount() == 1;
        });
        assertEquals("b.png", current("image1"));
    }

    @Test
    public void swipeSlideshowFlingsToTheNextAndPreviousImage() throws Exception {
        build("<signage version=\"2\" layout=\"101\">"
                + layout("id=\"swipe1\" type=\"SWIPEIMAGE\" width=\"480\" height=\"270\" left=\"0\" top=\"0\"",
                        item("a.png", ALWAYS, 60, 1), item("b.png", ALWAYS, 60, 1))
                + "</signage>");
        ViewGroup parent = region(1);
        await(() -> ((ViewGroup) parent.getChildAt(0)).getChildCount() == 1);

        // A right-to-left fling moves to the next image.
        fling(parent, 400, 50);
        idle();
        assertEquals("b.png", current("swipe1"));
        await(() -> ((ViewGroup) parent.getChildAt(0)).getChildCount() == 2);
        endAnimations((ViewGroup) parent.getChildAt(0));
        // Lets the finished transition remove the outgoing view before the second fling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A left-to-right fling goes back to the previous image.
        fling(parent, 50, 400);
        idle();
        assertEquals("a.png", current("swipe1"));
    }

    /** The display's frames run each view animation to its end (Robolectric draws none). */
    private static void endAnimations(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            android.view.animation.Animation a = container.getChildAt(i).getAnimation();
            if (a == null) continue;
            // The first call sets the start time if none is set; the second, 60 s later, is past
            // any duration, so the animation finishes and notifies its listener.
            a.getTransformation(0, new android.view.animation.Transformation());
            a.getTransformation(60000, new android.view.animation.Transformation());
        }
    }

    private static void fling(View v, float fromX, float toX) {
        // Down, a move at the midpoint, then up, 30 ms apart along the fixed line y = 100; 400 to
        // 50 covers 350 pixels in 60 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    // --- VIDEO ---

    @Test
    public void videosPlayInTurnASingleOneLoopsAndNoneDueHidesTheView() throws Exception {
        build("<signage version=\"2\" layout=\"101\">"
                + layout("id=\"video1\" type=\"VIDEO\" width=\"480\" height=\"270\" left=\"0\" top=\"0\"",
                        item("v1.mp4", ALWAYS, 0, 0), item("v2.mp4", ALWAYS, 0, 0))
                + layout("id=\"video2\" type=\"VIDEO\" width=\"480\" height=\"270\" left=\"480\" top=\"0\"", item("v1.mp4", ALWAYS, 0, 0))
                + layout("id=\"video3\" type=\"VIDEO\" width=\"480\" height=\"270\" left=\"0\" top=\"270\"", item("v2.mp4", window(60, 61), 0, 0))
                + "</signage>");
        ShadowVideoView two = shadowOf(find(region(1), VideoView.class));
        assertTrue(two.getVideoURIString().endsWith("v1.mp4"));
        // Completion of v1.mp4 is expected to switch video1 to v2.mp4.
        two.getOnCompletionListener().onCompletion(new MediaPlayer());
        idle();
        assertTrue(two.getVideoURIString().endsWith("v2.mp4"));

        // ShadowMediaPlayer can only prepare a data source that has media info registered: 1000 ms
        // long and prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("loop.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("loop.mp4");
        player.prepare();
        // Hands the prepared player to video2's listener; with one item, the layout is expected to
        // set it looping.
        shadowOf(find(region(2), VideoView.class)).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());

        // With nothing due, video3's view is hidden but keeps its place in the layout.
        assertEquals(View.INVISIBLE, find(region(3), VideoView.class).getVisibility());
    }

    // --- WEBPAGE ---

    @Test
    public void webPageLoadsTheSavedUrlReloadsAfterAnErrorAndAnswersTheJsBridge() throws Exception {
        // The saved URL list is expected to take precedence over the layout's value1.
        activity.getSharedPreferences("GoSignage", Context.MODE_PRIVATE).edit()
                .putString("localWebviewUrls", "[{\"url\":\"http://127.0.0.1:1/saved.html\"}]").commit();
        build("<signage version=\"2\" layout=\"101\">"
                + layout("id=\"web1\" type=\"WEBPAGE\" value1=\"http://127.0.0.1:1/value1.html\" width=\"480\" height=\"270\" left=\"0\" top=\"0\"")
                + "</signage>");
        WebView web = find(region(1), WebView.class);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://127.0.0.1:1/saved.html", shadow.getLastLoadedUrl());

        // Simulates a refused connection on the saved page.
        shadow.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:1/saved.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds after the error, exactly one reload is expected.
        assertEquals(1, shadow.getReloadInvocations());

        // The page's JavaScript reaches the app through the bridge registered as "signageHandler".
        Object js = shadow.getJavascriptInterface("signageHandler");
        call(js, "enlarge");
        idle();
        // enlarge makes the region fill its parent, and restore returns it to the configured 480
        // pixels.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, region(1).getLayoutParams().width);
        call(js, "restore");
        idle();
        assertEquals(480, region(1).getLayoutParams().width);
        call(js, "reload");
        idle();
        assertEquals(2, shadow.getReloadInvocations());
        // The callbacks are passed as JavaScript snippets, and the options as a JSON string.
        call(js, "initSound", "{}", "started()", "ended()");
        idle();
        call(js, "playSound", "A12", "3");
        call(js, "playSpeech", "{\"speech\":\"Welcome\",\"code\":\"en\",\"location\":\"US\"}");
        idle();
        // Both the sound call's text and the speech text are expected to reach TextToSpeech.
        assertTrue(spoken().toString(), spoken().contains("A12") && spoken().contains("Welcome"));
    }

    /** A JavaScript call into the bridge object (a String-only method of that name and arity). */
    private static void call(Object js, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Parameter types must match exactly for the lookup, so every parameter is String.
        java.util.Arrays.fill(types, String.class);
        // getDeclaredMethod finds only methods declared on the bridge's own class, not inherited
        // ones.
        Method m = js.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        // The cast spreads args as separate arguments rather than passing the array as a single
        // one.
        m.invoke(js, (Object[]) args);
    }

    // --- synchronised start and orientation ---

    @Test
    public void synchronisedStartCountsDownToTheNextFiveMinuteMarkThenBuilds() throws Exception {
        activity.getSharedPreferences("GoSignage", Context.MODE_PRIVATE).edit().putBoolean("syncMultiplePanelsStartTime", true).commit();
        build("<signage version=\"2\" layout=\"101\">"
                + layout("id=\"image1\" type=\"IMAGE\" width=\"480\" height=\"270\" left=\"0\" top=\"0\"", item("a.png", ALWAYS, 5, 1))
                + "</signage>");
        List<TextView> texts = new ArrayList<>();
        // The countdown text is searched for across the whole window, not inside a panel region.
        collectViews(activity.getWindow().getDecorView(), texts);
        boolean counting = false;
        for (TextView t : texts) counting |= t.getText().toString().startsWith("Initializing...");
        assertTrue(counting);
        // No controller exists while the countdown runs, so nothing has been built yet.
        assertEquals(null, PlaybackManager.getInstance().getPlaybackController("image1"));

        // The next five-minute mark is never more than five minutes away (from 14:32:10 it is 2
        // min 50 s), and two seconds are added as margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(2));
        assertNotNull(PlaybackManager.getInstance().getPlaybackController("image1"));
    }

    @Test
    public void orientationFromConfigIsRequestedAndBuildingWaitsForTheTurn() throws Exception {
        // orientation="2" is expected to request sensor portrait, and the content waits for the
        // rotation.
        build("<signage version=\"2\" layout=\"101\" orientation=\"2\">"
                + layout("id=\"image1\" type=\"IMAGE\" width=\"480\" height=\"270\" left=\"0\" top=\"0\"", item("a.png", ALWAYS, 5, 1))
                + "</signage>");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(null, PlaybackManager.getInstance().getPlaybackController("image1"));

        // Called directly, as the activity would call it once the rotation is done.
        builder.buildContentAfterOrientationChanged();
        assertNotNull(PlaybackManager.getInstance().getPlaybackController("image1"));
    }
}
