/*
 * Runs the start chain end to end against a Python server started as a child process.
 * make_content.py first writes example content for a fixed Android ID into a temp directory, and
 * server.py then serves it on a free local port. The test prepares the application's singletons,
 * secure Android ID and preferences, then builds SplashScreen until it starts PanelActivity. It
 * then builds the panel with that intent and waits until a ticker text and a bitmap image are
 * shown. waitFor drives each wait by serving queued downloads, advancing the paused main looper
 * and sleeping. tearDown kills the server and deletes both the content and the local signage
 * directories.
 */
package com.fenletor.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.mqtt.MQTTManager;
import com.fenletor.signage.api.CallAPI;
import com.fenletor.signage.core.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The start chain against the stand-in CMS (stubs/signage-server, on a free port, serving the
 * example content it writes: an image slideshow of two pictures and a ticker): SplashScreen fetches
 * the device record and hands over to PanelActivity, which syncs the playlist and shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w960dp-h540dp-land-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class StartChainTest {
    /**
     * The same ID goes into the generated content and into Settings.Secure, so the device record
     * served matches this device.
     */
    private static final String ANDROID_ID = "51a9e0c0ffee00c5";
    private Process server;
    private File content;
    /**
     * Lives for the whole test and is handed to every serveDownloads call, so TestCms keeps its
     * record across rounds.
     */
    private final Set<Long> served = new HashSet<>();

    @After
    public void tearDown() {
        // null when the test failed before starting the server.
        if (server != null) server.destroy();
        deleteTree(content);
        deleteTree(new File(ConfigManager.LOCAL_SIGNAGE_ROOT_DIR));
    }

    private static void deleteTree(File f) {
        // listFiles gives null for a null f, a plain file or a missing path, which ends the
        // recursion. Children are removed first because File.delete fails on a non-empty
        // directory.
        File[] children = f == null ? null : f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        if (f != null) f.delete();
    }

    @Test
    public void splashFetchesTheDeviceRecordThenThePanelSyncsAndShowsThePlaylist() throws Exception {
        content = Files.createTempDirectory("cms").toFile();
        // waitFor blocks until the content is written, before the server is started on it.
        run("make_content.py", "example", content.getPath(), "--android-id", ANDROID_ID).waitFor();
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so
        // server.py can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        server = run("server.py", "--port", String.valueOf(port), "--root", content.getPath());
        // Polls until a TCP connect succeeds, that is, until the server is listening.
        waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } });

        // The device as MainApplication and the system prepare it.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        MQTTManager.Companion.setContext(app);
        CallAPI.INSTANCE.setContext(app);
        ConfigManager.newInstance(app);
        MainApplication.initImageLoader(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The public storage directory is set to the external storage directory, so content saved
        // there lands in the shadowed storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Grants every permission the manifest requests, so the app's permission checks pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The app reads these from the "GoSignage" preferences: the server with the chosen port,
        // the content folder, online mode, and no MQTT.
        app.getSharedPreferences("GoSignage", Context.MODE_PRIVATE).edit()
                .putString("updateURL", "http://127.0.0.1:" + port).putString("updateFolder", "/files/signage")
                .putBoolean("online", true).putBoolean("useMqtt", false).commit();
        // Frames come as the clock moves on (the splash's fades restart each other endlessly).
        ShadowChoreographer.setPaused(true);

        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent[] next = new Intent[1];
        // An array, because the lambda can only assign through an effectively final reference.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PanelActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("lobby", ConfigManager.getInstance().getDeviceInfo().getPlaylist().getName());

        // The panel is built with the intent the splash sent.
        Activity panel = Robolectric.buildActivity(PanelActivity.class, next[0]).setup().get();
        View root = panel.getWindow().getDecorView();
        // Waits for both the ticker text and a picture, since they arrive after separate
        // downloads.
        waitFor(() -> find(root, TextView.class, "Welcome to Main Street") != null && find(root, ImageView.class, null) != null);
        ImageView slide = find(root, ImageView.class, null);
        // The shown picture must decode to 480 pixels wide, and slide2.png must also be saved
        // locally, so the second slide was downloaded as well.
        assertEquals(480, ((BitmapDrawable) slide.getDrawable()).getBitmap().getWidth());
        assertTrue(new File(ConfigManager.LOCAL_IMAGE_DIR, "slide2.png").isFile());
    }

    private static Process run(String script, String... args) throws Exception {
        // Two slots for the interpreter and the script path, which is relative to the working
        // directory, followed by the arguments.
        String[] command = new String[args.length + 2];
        command[0] = "python3";
        command[1] = "stubs/signage-server/" + script;
        System.arraycopy(args, 0, command, 2, args.length);
        // inheritIO sends the script's output to the test's own console.
        return new ProcessBuilder(command).inheritIO().start();
    }

    /** The main looper runs with the clock, the system's DownloadManager fetches, until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // The deadline is 30 s of wall time; passing it throws AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round lets TestCms handle queued downloads, moves the looper clock 40 ms, then
            // sleeps 20 ms so the server process and background threads can answer.
            TestCms.serveDownloads(served);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(20);
        }
    }

    /** The first view of the type showing the text (a TextView) or a picture (an ImageView with a bitmap). */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Only shown views count. The text is read only for TextView matches, so callers searching
        // for an ImageView pass null.
        if (type.isInstance(view) && view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return type.cast(view);
            if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return type.cast(view);
        }
        // Depth-first over the children in order; the first match wins, and null means none was
        // found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
