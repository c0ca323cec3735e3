/*
 * Drives PanelActivity under Robolectric to check how the admin menu is reached and what its items
 * do. The menu, back and escape keys, or one touch event carrying five pointers, open a password
 * dialog. Only the stored device password or the built-in admin password opens the menu. setUp
 * stores an offline flag and the device password "1234" before the activity is built. The key and
 * login helpers each end by idling the main looper, so a dialog the activity posted is showing
 * before the next assertion.
 */
package com.fenletor.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Login (keys, five fingers, passwords) and the admin menu of PanelActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w960dp-h540dp-land-mdpi")
public class AdminMenuTest {
    private PanelActivity activity;

    @Before
    public void setUp() {
        // commit writes synchronously, so both values are stored before setup() creates the
        // activity and reads them.
        TestCms.prepare(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("online", false).putString("devicePassword", "1234").commit();
        activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
    }

    /**
     * Sends a down then an up, as a real press does, then runs the main looper's pending work so
     * any dialog opened in response is already showing.
     */
    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog login(String password) {
        // Assumes the password dialog is the newest dialog, and checks it shows the password
        // request text before typing into it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(TestCms.text(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.menu_admin_request_password)));
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whatever dialog appeared after the click: an error dialog for a wrong password,
        // or the admin menu for a right one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void keysOpenLoginAndOnlyTheRightPasswordsOpenTheMenu() {
        key(KeyEvent.KEYCODE_MENU);
        // "0000" differs from the stored "1234", so an error dialog comes back; it is dismissed so
        // the next key opens a fresh login.
        AlertDialog error = login("0000");
        assertEquals("Invalid password", shadowOf(error).getMessage().toString());
        error.dismiss();

        key(KeyEvent.KEYCODE_BACK);
        // An empty password is refused with the same message.
        assertEquals("Invalid password", shadowOf(login("")).getMessage().toString());

        key(KeyEvent.KEYCODE_ESCAPE);
        AlertDialog menu = login("1234");
        assertEquals(activity.getString(R.string.menu_admin), shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        // The menu has 12 items, and index 5, the sixth, is the screen size entry that F6 selects
        // below.
        assertEquals(12, items.getCount());
        assertEquals(activity.getString(R.string.menu_admin_screenSize), items.getItem(5));

        // F6 = the sixth item, screen size: a dialog "W x H"
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6));
        // The key goes to the menu dialog rather than the activity. After idling, the menu is gone
        // and a new dialog shows the size from the qualifiers: 960dp x 540dp at mdpi, where one dp
        // is one pixel, gives "960 x 540".
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());
        AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(menu, size);
        assertTrue(TestCms.text(size.getWindow().getDecorView()).contains("960 x 540"));
    }

    @Test
    public void fiveFingersOpenLoginBuiltInPasswordOpensMenuWhichClosesAfter30s() {
        // Five pointers with ids 0 to 4 at y = 200 and x = 100, 150, 200, 250, 300, sent as a
        // single ACTION_MOVE whose pointer count is 5.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[5];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[5];
        for (int i = 0; i < 5; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the built-in password from resources rather than the stored "1234".
        AlertDialog menu = login(activity.getString(R.string.admin_password));
        assertEquals(activity.getString(R.string.menu_admin), shadowOf(menu).getTitle().toString());

        // After 29 s of looper time the menu still shows, and after 31 s it is closed, so the 30 s
        // timeout falls between the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(menu.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(menu.isShowing());

        // and the preferences item (F4) leaves the panel for the preference screen
        key(KeyEvent.KEYCODE_MENU);
        menu = login("1234");
        // F4 selects the fourth item; the panel must start PreferencesActivity and be finishing
        // itself.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
