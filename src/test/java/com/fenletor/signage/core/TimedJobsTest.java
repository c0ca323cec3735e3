/*
 * Robolectric tests of the app's timed jobs. A PanelActivity started with update and reboot
 * preferences must register a repeating alarm and a one-shot alarm at the set clock time. An
 * ExecuteTimeoutReceiver must call its listener once when its alarm fires and leave no alarm after
 * stop. StartupIntentReceiver must answer BOOT_COMPLETED by starting SplashScreen, by scheduling
 * it for later, or by doing nothing. setUp aligns Robolectric's clock with the wall clock, starts
 * a TestCms that answers only the log-data path, and points the app's updateURL at it; tearDown
 * closes that server.
 */
package com.fenletor.signage.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.fenletor.signage.PanelActivity;
import com.fenletor.signage.SplashScreen;
import com.fenletor.signage.TestCms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/** The panel's periodic update and scheduled reboot alarms, the execute timeout, start on boot. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimedJobsTest {
    /**
     * The server the app talks to in these tests; the assertions look up the requests it recorded
     * by name, such as intervalUpdate and powerUp.
     */
    private TestCms cms;
    private Application app;
    private SharedPreferences prefs;
    private AlarmManager am;
    /**
     * Wall-clock time taken in setUp, the base the alarm trigger times are compared against, with
     * a tolerance given in each assertion.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now); // the device's clock is not in 1970
        // The handler answers "{}" only for the log-data path and null for every other request.
        cms = new TestCms(req -> "/submitLogData.ashx".equals(req.get("path")) ? "{}" : null);
        app = RuntimeEnvironment.getApplication();
        prefs = TestCms.prepare(app);
        prefs.edit().putString("updateURL", cms.url).commit();
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() {
        cms.close();
    }

    /**
     * Returns the first scheduled alarm whose repeat interval equals the argument, so 0 picks a
     * one-shot alarm; returns null when none matches.
     */
    private ScheduledAlarm alarm(long interval) {
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) if (a.getIntervalMs() == interval) return a;
        return null;
    }

    @Test
    public void panelArmsIntervalUpdateAndScheduledReboot() {
        prefs.edit().putBoolean("online", true).putInt("updateInterval", 2)
                .putBoolean("scheduleReboot", true).putString("scheduleRebootTime", "03:30").commit();
        Robolectric.buildActivity(PanelActivity.class).setup();

        // updateInterval 2 counts as minutes: 2 * 60 * 1000 = 120000 ms, and the first trigger
        // must fall within 5 s of now plus that.
        ScheduledAlarm interval = alarm(2 * 60 * 1000L);
        assertNotNull(interval);
        assertEquals(now + 2 * 60 * 1000L, interval.getTriggerAtMs(), 5000.0);

        ScheduledAlarm reboot = alarm(0);
        assertNotNull(reboot);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reboot.getTriggerAtMs());
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The reboot lands at the next 03:30: later than now and at most one day ahead, whether or
        // not today's 03:30 has already passed.
        assertTrue(reboot.getTriggerAtMs() > now && reboot.getTriggerAtMs() <= now + 24 * 3600 * 1000L);

        // the interval alarm makes the panel check its files, which it logs to the CMS
        shadowOf(am).fireAlarm(interval);
        TestCms.waitFor(() -> cms.request("intervalUpdate") != null);
    }

    @Test
    public void executeTimeoutCallsBackOnceAndStopCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger timeouts = new AtomicInteger();
        ExecuteTimeoutReceiver receiver = new ExecuteTimeoutReceiver(activity);
        receiver.setOnTimeoutListener(timeouts::incrementAndGet);
        now = System.currentTimeMillis(); // after the activity's setup, which takes real time
        receiver.setTimeout(1000);
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(now + 1000, alarm.getTriggerAtMs(), 1000.0); // a double delta: as floats, epoch milliseconds round to ~131 s
        shadowOf(am).fireAlarm(alarm);
        // Runs the work the fired alarm queued on the main looper, so the listener count can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, timeouts.get());

        ExecuteTimeoutReceiver stopped = new ExecuteTimeoutReceiver(activity);
        stopped.setOnTimeoutListener(timeouts::incrementAndGet);
        // Arms with the no-argument timeout, whatever its default is. After stop the alarm list
        // must be empty, which also needs the first, already fired alarm to be gone.
        stopped.setTimeout();
        stopped.stop();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootStartsTheAppAtOnceOrAfterTheDelay() {
        // With the default preferences the splash screen starts at once, and a powerUp request
        // reaches the CMS.
        new StartupIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), started.getComponent().getClassName());
        TestCms.waitFor(() -> cms.request("powerUp") != null);

        // With the delay on, 20 counts as seconds. No activity starts now; instead an RTC alarm
        // about 20000 ms ahead carries a PendingIntent for SplashScreen.
        prefs.edit().putBoolean("delayOnStartUp", true).putInt("delayOnStartUpTime", 20).commit();
        new StartupIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(now + 20000, alarm.getTriggerAtMs(), 5000.0);
        assertEquals(SplashScreen.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // With autoStartUp false the broadcast starts nothing. Only started activities are checked
        // here, not the alarm list.
        prefs.edit().putBoolean("autoStartUp", false).commit();
        new StartupIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
