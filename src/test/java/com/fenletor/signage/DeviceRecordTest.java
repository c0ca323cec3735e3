/*
 * Checks what the app does with the device record from a TestCms whose handler answers only the
 * "getDevice" action, echoing back the androidID it was sent. One test runs SplashScreen until it
 * starts PanelActivity, then reads the saved device and the preferences copied from
 * devicePreference. The other test stores a device with status 3, then checks that PanelActivity
 * shows the reject error, records "Rejected", and never requests the panel file. setUp points
 * updateURL at the server with online set to true, marks external storage mounted, pauses the
 * Choreographer and grants permissions. tearDown closes the server.
 */
package com.fenletor.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.fenletor.signage.core.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** The device record from getDevice at start, and the registration status gate of the sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceRecordTest {
    private TestCms cms;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Every other action gets null. Id 5, status 10 and the devicePreference fields are the
        // values the first test expects to find saved.
        cms = new TestCms(req -> "getDevice".equals(req.get("action"))
                ? "{\"hasAction\":true,\"result\":\"success\",\"device\":{\"id\":5,\"status\":10,\"androidId\":\"" + req.get("androidID")
                + "\",\"playlist\":{\"id\":2,\"name\":\"lobby\"},\"devicePreference\":{\"updateInterval\":5,\"selectedLayout\":\"101\","
                + "\"useDefaultLayout\":true,\"localWebviewUrls\":[{\"url\":\"http://a.example\"}]}}}"
                : null);
        app = RuntimeEnvironment.getApplication();
        prefs = TestCms.prepare(app);
        // Committed synchronously, so the activities built in the tests read the server URL.
        prefs.edit().putBoolean("online", true).putString("updateURL", cms.url).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowChoreographer.setPaused(true); // frames come with the clock: the splash's endless fade lets the looper idle
        // Granted up front, so the activities' checks for these permissions succeed without any
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        cms.close();
    }

    /**
     * The JUnit timeout is a backstop; the loop below stops on its own after 30 s of wall time.
     */
    @Test(timeout = 60000)
    public void splashSavesTheDeviceAndAppliesItsPreferences() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next;
        long end = System.currentTimeMillis() + 30000; // the splash pads its checks to 5 s
        // Each round moves the looper clock 40 ms and sleeps 20 ms of real time, so timed work and
        // the server's replies both progress. The loop ends on the first recorded activity start
        // or at the deadline; after a timeout, next is null and the next line fails.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertEquals(PanelActivity.class.getName(), next.getComponent().getClassName());
        // cms.request returns the parameters of the recorded getDevice call; the androidID sent
        // must be TestCms.ANDROID_ID.
        assertEquals(TestCms.ANDROID_ID, cms.request("getDevice").get("androidID"));
        assertEquals(5, ConfigManager.getInstance().getDeviceInfo().getId());
        assertEquals(5, prefs.getInt("updateInterval", 0));
        assertEquals("101", prefs.getString("selectedLayout", null));
        assertTrue(prefs.getBoolean("useDefaultLayout", false));
        // localWebviewUrls is stored as the JSON array text, exactly as it appears in the record.
        assertEquals("[{\"url\":\"http://a.example\"}]", prefs.getString("localWebviewUrls", null));
    }

    @Test(timeout = 60000)
    public void aRejectedDeviceDoesNotSync() {
        // Saved before the panel is built, so the panel starts from this record; status 3 is the
        // value expected to read as rejected.
        ConfigManager.getInstance().saveDeviceInfo("{\"id\":5,\"status\":3,\"playlist\":{\"name\":\"lobby\"}}");
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        TextView error = panel.findViewById(R.id.textView_error_msg);
        long end = System.currentTimeMillis() + 30000; // the panel's checks are timed: move the clock on
        // Uses the same clock-and-sleep loop, until the error text matches or 30 s pass.
        while (!app.getString(R.string.sys_error_reject).equals(error.getText().toString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertEquals(app.getString(R.string.sys_error_reject), error.getText().toString());
        assertEquals("Rejected", prefs.getString("registrationStatus", null));
        // null means panel.xml was never requested, so the sync never started.
        assertNull(cms.request("/files/signage/media/panel.xml"));
    }
}
