/*
 * Checks the update flow of UIManager.checkApplicationUpdate against TestCms. setUp serves
 * revision.txt with the installed versionCode, plus the apk bytes, so the served version is not
 * newer. update runs one check, waits until the dialog it shows closes, and returns the latest
 * alert dialog. Request counts on the apk path tell whether it was downloaded, and the install
 * intent and the saved file are checked afterwards.
 */
package com.fenletor.signage.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.fenletor.signage.TestCms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app update from apk/revision.txt: no download when not newer; a forced one installs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppUpdateTest {
    private static final String APK = "/files/signage/apk/signage-new.apk";
    private TestCms cms;
    /** files served without a Last-Modified header */
    private final Map<String, String> bare = new ConcurrentHashMap<>();
    private Activity activity;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        // Paths missing from cms.files fall through to bare and are answered with no Last-Modified
        // header; a path absent from both gets a 404.
        cms = new TestCms(req -> bare.get(req.get("path")));
        TestCms.prepare(RuntimeEnvironment.getApplication()).edit().putString("updateURL", cms.url).commit();
        ConfigManager.getInstance().init();
        // The device info names the local apk signage.apk while revision.txt names
        // signage-new.apk; the tests expect the download saved under signage.apk.
        ConfigManager.getInstance().saveDeviceInfo("{\"id\":1,\"status\":10,\"appVersion\":{\"fileName\":\"signage.apk\","
                + "\"filePath\":\"/files/signage/apk/signage.apk\"}}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        apk = Files.readAllBytes(Paths.get("target/app.ap_")); // an archive of this package
        // versionCode equals the installed one, so an unforced check finds nothing newer.
        cms.files.put("/files/signage/apk/revision.txt", ("{\"versionCode\":" + installed + ",\"fileName\":\"signage-new.apk\"}").getBytes());
        cms.files.put(APK, apk);
    }

    @After
    public void tearDown() {
        cms.close();
    }

    /**
     * Holds the dialog shown right after the call, waits until it is no longer showing, then idles
     * so any dialog that follows has been created.
     */
    private AlertDialog update(boolean force) {
        UIManager.checkApplicationUpdate(activity, force);
        Dialog shown = ShadowDialog.getLatestDialog();
        TestCms.waitFor(() -> !shown.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void notNewerIsNotDownloadedForcedIsDownloadedOnceAndInstalled() throws Exception {
        update(false);
        // Unforced, an equal versionCode never requests the apk.
        assertEquals(0, cms.count(APK));

        AlertDialog confirm = update(true);
        assertEquals("Install version 2.3.4?", shadowOf(confirm).getMessage().toString());
        // Confirming starts the install: the intent must view the saved file as a package archive.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        File file = new File(ConfigManager.LOCAL_APK_DIR, "signage.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + file.getPath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The saved file carries the server's Last-Modified time.
        assertEquals(TestCms.FILES_MODIFIED, file.lastModified());
        int fetched = cms.count(APK);

        // the file on the device has the server's time: the next check only reads the header
        update(true);
        // Exactly one more request reaches the apk path: the header check.
        assertEquals(fetched + 1, cms.count(APK));
    }

    @Test
    public void anApkServedWithoutLastModifiedIsFetchedAgainWhenItChanges() throws Exception {
        // Moves the apk to bare, so it is served with no Last-Modified; the second content must
        // still replace the first file.
        cms.files.remove(APK);
        bare.put(APK, "v1");
        update(true);
        bare.put(APK, "v2");
        update(true);
        File file = new File(ConfigManager.LOCAL_APK_DIR, "signage.apk");
        assertEquals("v2", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
