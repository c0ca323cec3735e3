/*
 * Runs the full content sync from SyncFileManager against a disk-backed HTTP server and checks the
 * files it leaves in the local folders. setUp starts a server that maps each URL path to a file
 * under a temp folder and sends that file's modification time as Last-Modified. It also wipes the
 * local signage tree and stores the server URL, the folder and a device on playlist lobby in
 * GoSignage. Tests write server files with serve and revision, then call sync, which polls until a
 * listener callback fires while acting as the download service through TestCms.serveDownloads.
 */
package com.fenletor.signage.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.fenletor.signage.TestCms;
import com.fenletor.registration.data.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

/**
 * Content sync as PanelBuilder starts it: SyncFileManager -> ContentUpdater (panel.xml,
 * revision.xml) -> SimultaneousDownloadManager -> PostSyncTask, against an HTTP server on a free
 * port. The test does the system's part that Robolectric leaves out: it fetches each
 * DownloadManager request to its destination and broadcasts ACTION_DOWNLOAD_COMPLETE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContentSyncTest {
    private HttpServer server;
    private File serverRoot;
    private FragmentActivity activity;
    /**
     * Download ids already served in this test; it grows only when the app enqueues a download, so
     * its size counts the downloads made across the test's syncs.
     */
    private final Set<Long> served = new HashSet<>();
    private String result;

    @Before
    public void setUp() throws Exception {
        serverRoot = Files.createTempDirectory("cms").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The URL path is read as a path under serverRoot, e.g.
            // /files/signage/media/image/a.png.
            File file = new File(serverRoot, exchange.getRequestURI().getPath());
            // Folders and missing paths both get a 404 with no body.
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Last-Modified is the file's own modification time in RFC 1123 form in UTC, so it
                // follows the file on disk.
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
                // HEAD gets the headers only; a GET gets the whole file.
                boolean head = exchange.getRequestMethod().equals("HEAD");
                exchange.sendResponseHeaders(200, head ? -1 : file.length());
                if (!head) exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
            }
            // Closing the exchange ends the response after either branch.
            exchange.close();
        });
        server.start();

        // Robolectric's external storage is marked mounted before any local folder is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Wiped before each test, so files left by an earlier test cannot look already synced.
        deleteTree(new File(ConfigManager.LOCAL_SIGNAGE_ROOT_DIR));
        activity = Robolectric.setupActivity(FragmentActivity.class);
        // The playlist name lobby matches the folder under which the tests serve revision.xml and
        // config.xml.
        activity.getSharedPreferences("GoSignage", Context.MODE_PRIVATE).edit()
                .putString("updateURL", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("updateFolder", "/files/signage")
                .putString("device", "{\"status\":10,\"playlist\":{\"name\":\"lobby\"}}")
                .commit();
        ConfigManager.newInstance(activity).init();
    }

    @After
    public void tearDown() {
        server.stop(0); // a second stop does nothing
        deleteTree(serverRoot);
        deleteTree(new File(ConfigManager.LOCAL_SIGNAGE_ROOT_DIR));
    }

    /**
     * Deletes depth-first. listFiles returns null for a plain file or a missing path, so such a
     * path gets only the delete call.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /**
     * Writes a server file under files/signage/media, so serve("/image/a.png", ...) is served at
     * /files/signage/media/image/a.png.
     */
    private void serve(String path, String text) throws Exception {
        File file = new File(serverRoot, "files/signage/media" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes path, timestamp pairs, so the argument count must be even; revision("/image/a.png",
     * "1") serves <revision update_at="now"><items timestamp="1">/image/a.png</items></revision>
     * as /lobby/revision.xml.
     */
    private void revision(String... pathAndTimestamp) throws Exception {
        StringBuilder sb = new StringBuilder("<revision update_at=\"now\">");
        for (int i = 0; i < pathAndTimestamp.length; i += 2) {
            sb.append("<items timestamp=\"").append(pathAndTimestamp[i + 1]).append("\">")
                    .append(pathAndTimestamp[i]).append("</items>");
        }
        serve("/lobby/revision.xml", sb.append("</revision>").toString());
    }

    /**
     * Reads a synced file under LOCAL_PROJECT_DIR as UTF-8 and throws if it is missing.
     */
    private static String local(String path) throws Exception {
        return new String(Files.readAllBytes(new File(ConfigManager.LOCAL_PROJECT_DIR + path).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs one sync pass and returns how the listener was told it ended. */
    private String sync() throws Exception {
        // Reset so that only a callback from this pass ends the loop.
        result = null;
        // A fresh manager and listener each pass; each callback writes its own string, which the
        // tests compare.
        SyncFileManager manager = new SyncFileManager(activity);
        manager.setOnSynchronizedListener(new SyncFileManager.OnSynchronizedListener() {
            @Override public void OnCompletion(boolean willConfigUpdate) { result = "completion config=" + willConfigUpdate; }
            @Override public void OnFail(Throwable t) { result = "fail " + t.getMessage(); }
            @Override public void OnNoFileChange() { result = "no change"; }
            @Override public void OnRemoveUnused(String[] removeList) { result = "remove " + removeList.length; }
            @Override public void OnDeviceNotActive(Status status) { result = "not active " + status; }
        });
        manager.start();
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds. Each round serves newly enqueued downloads and runs
        // main-looper work, which in PAUSED mode runs only when idled. Returns null if no callback
        // comes in time.
        while (result == null && System.currentTimeMillis() < end) {
            TestCms.serveDownloads(served);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    @Test
    public void syncFetchesChangedAndMissingFilesRemovesUnlistedAndLogs() throws Exception {
        serve("/panel.xml", "<panel/>");
        serve("/lobby/config.xml", "<signage version=\"2\" layout=\"101\"/>");
        serve("/image/a.png", "A1");
        serve("/image/b.png", "B1");
        revision("/lobby/config.xml", "1", "/image/a.png", "1", "/image/b.png", "1");

        // config.xml is among the fetched files, and the listener reports config=true.
        assertEquals("completion config=true", sync());
        assertEquals("<signage version=\"2\" layout=\"101\"/>", local("/config.xml"));
        assertEquals("A1", local("/image/a.png"));
        assertEquals("B1", local("/image/b.png"));
        assertTrue(new File(ConfigManager.REVISION_FULL_PATH).exists());
        // Expects one sync log naming the playlist and counting 3 completed downloads, with the
        // download folder left empty.
        File[] logs = new File(ConfigManager.LOCAL_LOG_DIR).listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("numOfComplete=\"3\"") && log.contains("<playlistName>lobby</playlistName>"));
        assertEquals(0, new File(ConfigManager.LOCAL_DOWNLOAD_DIR).list().length);

        // nothing changed: nothing is requested again
        int requests = served.size();
        // An unchanged served size means no download was enqueued.
        assertEquals("no change", sync());
        assertEquals(requests, served.size());

        // b changed, c is new, a is no longer listed, and config.xml went missing locally
        serve("/image/b.png", "B2-changed");
        serve("/image/c.png", "C1");
        revision("/lobby/config.xml", "1", "/image/b.png", "2", "/image/c.png", "1");
        new File(ConfigManager.CONFIG_FULL_PATH).delete();

        assertEquals("completion config=true", sync());
        assertEquals(requests + 3, served.size());
        assertEquals("B2-changed", local("/image/b.png"));
        assertEquals("C1", local("/image/c.png"));
        assertTrue(new File(ConfigManager.CONFIG_FULL_PATH).exists());
        assertFalse(new File(ConfigManager.LOCAL_IMAGE_DIR, "a.png").exists());
    }

    @Test
    public void anUnreachableServerFailsTheSyncAndKeepsTheContent() throws Exception {
        serve("/panel.xml", "<panel/>");
        serve("/lobby/config.xml", "<signage version=\"2\" layout=\"101\"/>");
        serve("/image/a.png", "A1");
        revision("/lobby/config.xml", "1", "/image/a.png", "1");
        assertEquals("completion config=true", sync());

        // Stopping the server makes the next sync fail to reach it.
        server.stop(0);

        assertTrue(sync().startsWith("fail "));
        assertEquals("A1", local("/image/a.png"));
        // After the failed pass the earlier content is still there, and the image folder holds
        // only a.png.
        assertTrue(ContentUpdater.checkContentExist());
        assertArrayEquals(new String[]{"a.png"}, new File(ConfigManager.LOCAL_IMAGE_DIR).list());
    }
}
