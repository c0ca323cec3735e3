/*
 * Drives PickupNumberDisplay through its keypad EditText as a hardware keyboard would, and checks
 * both the number list the display keeps and the topic and number it passes to the key-up
 * listener. setUp places the display in a RelativeLayout, gives it a setting, registers the
 * listener and only then calls init. The keypad is then read back from the parent. Each test types
 * key codes ending in Enter and reads the values the listener captured last, because every command
 * overwrites the values of the one before.
 */
package com.fenletor.layout.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fenletor.layout.data.LayoutType;
import com.fenletor.layout.pickup.model.PickupNumberSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Keypad rules of the pickup display: digits then Enter add a zero-padded number at the front,
 * "N." removes N, ".." clears everything, DEL erases the last key, too long input is dropped.
 * Multiple-panel mode hands each command to the listener, which records topic and number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PickupNumberDisplayTest {
    private PickupNumberDisplay display;
    private EditText keypad;
    /**
     * Last values handed to the key-up listener: both start null, and each callback replaces both,
     * so assertions only ever see the most recent command.
     */
    private String topic;
    private String number;

    @Before
    public void setUp() {
        RelativeLayout parent = new RelativeLayout(RuntimeEnvironment.getApplication());
        display = new PickupNumberDisplay(parent.getContext(), LayoutType.QUEUE);
        display.setParent(parent);
        // The tests below expect numbers padded to three digits under this setting, so "12"
        // becomes "012" and four digits are too long.
        display.setPickupNumberSetting(new PickupNumberSetting("N", 7, 3, 3, null, 20, 30, false, true));
        display.setOnKeyUpListener((d, t, n) -> {
            topic = t;
            number = n;
        });
        // init comes after the setting and the listener are in place, and the keypad is looked up
        // as the parent's first child; the cast throws if child 0 is not an EditText.
        display.init();
        keypad = (EditText) parent.getChildAt(0);
    }

    private void type(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Each key goes in as a down followed by an up, the pair a physical key press
            // produces.
            keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    private void enter(int... keyCodes) {
        type(keyCodes);
        // Enter submits whatever the earlier keys left in the buffer.
        type(KeyEvent.KEYCODE_ENTER);
    }

    @Test
    public void digitsAddAZeroPaddedNumberAtTheFrontOnce() {
        enter(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        assertEquals("manualAddQueue/", topic);
        assertEquals("012", number);

        // 7 becomes "007" and goes in front of "012". Re-entering 0,1,2 reports "012" to the
        // listener again, but the list assertion shows it is not stored a second time.
        enter(KeyEvent.KEYCODE_7);
        enter(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);

        assertEquals("012", number);
        assertEquals(Arrays.asList("007", "012"), display.getNumberList());
    }

    @Test
    public void numberWithTrailingDotIsRemoved() {
        enter(KeyEvent.KEYCODE_5);
        enter(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);

        // "5." is a remove command for 005, so only 012 is left.
        enter(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_PERIOD);

        assertEquals("manualRemoveQueue/", topic);
        assertEquals("005", number);
        assertEquals(Arrays.asList("012"), display.getNumberList());
    }

    @Test
    public void twoDotsClearTheList() {
        enter(KeyEvent.KEYCODE_5);
        enter(KeyEvent.KEYCODE_6);

        enter(KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_PERIOD);

        assertEquals("manualClearQueue/", topic);
        assertTrue(display.getNumberList().isEmpty());
    }

    @Test
    public void deleteErasesTheLastKey() {
        // 1, 3, DEL, 2 leaves "12" in the buffer, which is padded to "012".
        enter(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_2);

        assertEquals("012", number);
    }

    @Test
    public void inputLongerThanTheNumberLengthIsDropped() {
        // Four digits exceed the three-digit length, so the entry is reported under the display
        // topic with an empty number, and nothing is added.
        enter(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);

        assertEquals("queueDisplay/", topic);
        assertEquals("", number);
        assertTrue(display.getNumberList().isEmpty());

        // the buffer was cleared, so the next entry stands alone
        enter(KeyEvent.KEYCODE_9);
        assertEquals("009", number);
    }

    @Test
    public void aDotInsideTheDigitsIsDroppedNotTakenForANumber() {
        // "1.2" is neither digits alone nor digits followed by a trailing dot, so it is dropped
        // like an over-long entry.
        enter(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_2);

        assertEquals("queueDisplay/", topic);
        assertTrue(display.getNumberList().isEmpty());
    }
}
