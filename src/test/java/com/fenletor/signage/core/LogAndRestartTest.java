/*
 * Checks that log entries and crash reports reach a TestCms server, and that the patrol worker and
 * PanelProcessManager.restartApp relaunch the app at SplashScreen. setUp points the "updateURL"
 * preference at that server with "online" off, and clears App's static application field so each
 * test starts as a fresh process would. The first test drives SubmitLogManager and
 * MainApplication.YourOwnSender, then polls the server's recorded requests by action. The second
 * runs PatrolWorker with and without a shown PanelActivity, then calls restartApp.
 */
package com.fenletor.signage.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.fenletor.common.PatrolWorker;
import com.fenletor.signage.MainApplication;
import com.fenletor.signage.PanelActivity;
import com.fenletor.signage.SplashScreen;
import com.fenletor.signage.TestCms;
import com.ralvato.appextensions.App;

import org.acra.ReportField;
import org.acra.data.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/** Log submission (SubmitLogManager, the ACRA sender), the keep-alive patrol and the restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogAndRestartTest {
    private TestCms cms;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The handler answers "{}" only to requests whose path is /submitLogData.ashx; any other
        // path gets null from it.
        cms = new TestCms(req -> "/submitLogData.ashx".equals(req.get("path")) ? "{}" : null);
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL and the "online" flag are in place before any
        // code under test reads them.
        TestCms.prepare(app).edit().putString("updateURL", cms.url).putBoolean("online", false).commit();
        // a new process: App finds this test's application on first use
        java.lang.reflect.Field field = App.class.getDeclaredField("application");
        field.setAccessible(true);
        // The field is static, so the receiver passed to set is null.
        field.set(null, null);
        // Touching App once here makes that first use happen in setUp rather than partway through
        // a test.
        App.getContext();
    }

    @After
    public void tearDown() {
        // Each test gets its own server, so requests recorded by one test are never seen by the
        // next.
        cms.close();
    }

    @Test
    public void logsAndCrashReportsReachTheCms() throws Exception {
        SubmitLogManager.getInstance().init().setAction("startUp").start();
        // The submission is not finished when start() returns, so the test polls until the server
        // has a startUp request.
        TestCms.waitFor(() -> cms.request("startUp") != null);
        Map<String, String> log = cms.request("startUp");
        // The request carries the device id TestCms expects and the app's own package name.
        assertEquals(TestCms.ANDROID_ID, log.get("androidID"));
        assertEquals("com.fenletor.signage", log.get("packageName"));

        // The report holds only a stack trace and goes straight to the sender, without ACRA's
        // crash handling.
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        new MainApplication.YourOwnSender().send(app, report);
        // The sender files the report under the action "crushReport", with the stack trace as its
        // detail.
        TestCms.waitFor(() -> cms.request("crushReport") != null);
        assertEquals("java.lang.IllegalStateException: boom", cms.request("crushReport").get("detail"));
    }

    @Test
    public void patrolRelaunchesOnlyWithoutAShownActivityAndRestartRelaunches() {
        // Empty input data, no tags, run attempt 0, and Runnable::run as the executor, so work
        // runs on the calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // No activity has been started yet, so the patrol is expected to launch SplashScreen.
        assertEquals(ListenableWorker.Result.success(), new PatrolWorker(app, params).doWork());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch must carry FLAG_ACTIVITY_CLEAR_TASK, so the new task replaces whatever was
        // left behind.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // setup() takes PanelActivity through create, start and resume, so it counts as shown.
        Robolectric.buildActivity(PanelActivity.class).setup();
        new PatrolWorker(app, params).doWork();
        // getNextStartedActivity removes the intent it returns, so null here means the second
        // patrol started nothing new.
        assertNull(shadowOf(app).getNextStartedActivity());

        PanelProcessManager.getInstance().restartApp();
        // The relaunch appears only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The restart is also expected to post a shutDown log to the server.
        TestCms.waitFor(() -> cms.request("shutDown") != null);
    }
}
