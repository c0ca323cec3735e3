/*
 * Stands in for the device's setup and for the CMS server in Robolectric tests. The constructor
 * starts an HTTP server. Its handler turns each request's path, query, form body and method into
 * one flat map, records it in requests, then answers from files by path or else from the test's
 * answer function. request and count search that record afterwards. prepare wires the application
 * into the app's singletons, serveDownloads plays the system download service for DownloadManager
 * requests, and waitFor idles the main looper until a condition holds; close stops the server.
 */
package com.fenletor.signage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenletor.mqtt.MQTTManager;
import com.fenletor.signage.api.CallAPI;
import com.fenletor.signage.core.ConfigManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tests' part of the device and of the CMS: the app's singletons get the application as
 * MainApplication hands it to them, and a small HTTP server on a free port of 127.0.0.1 answers the
 * CMS calls through the test's function (action or path → JSON) and keeps every request.
 */
public class TestCms implements AutoCloseable {
    /**
     * The value prepare stores as the device's Settings.Secure.ANDROID_ID.
     */
    public static final String ANDROID_ID = "51a9e0c0ffee0042";
    /**
     * One map per handled request, in arrival order; a copy-on-write list, so tests can iterate it
     * while the server thread appends.
     */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** files served by path, all with the same Last-Modified */
    public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The millisecond time AppUpdateTest expects on a file downloaded from files; it goes with the
     * fixed Last-Modified header sent for every entry there.
     */
    public static final long FILES_MODIFIED = 1704189600000L;
    private final HttpServer server;
    public final String url;

    public TestCms(Function<Map<String, String>, String> answer) throws IOException {
        // Port 0 lets the system pick a free port, so each instance gets its own; backlog 0 takes
        // the default, and the bound port is read back for url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> req = new HashMap<>();
            req.put("path", exchange.getRequestURI().getPath());
            // Query fields go in first and body fields after, so a body field replaces a query
            // field of the same name; a field named path would also replace the request path.
            parse(exchange.getRequestURI().getRawQuery(), req);
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads the whole body; the loop ends when read returns -1 at the end of the
                // stream, or on a 0-byte read.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                parse(body.toString("UTF-8"), req);
            }
            // Put after the fields, so the HTTP method replaces any form field named method.
            req.put("method", exchange.getRequestMethod());
            requests.add(req);
            // Served files come first: the answer function is not called for a path present in
            // files.
            byte[] file = files.get(req.get("path"));
            if (file != null) {
                exchange.getResponseHeaders().add("Last-Modified", "Tue, 02 Jan 2024 10:00:00 GMT");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                // For HEAD, length -1 sends the headers with no body, so a client can read
                // Last-Modified without fetching the content.
                exchange.sendResponseHeaders(200, head ? -1 : file.length);
                try (OutputStream out = exchange.getResponseBody()) { if (!head) out.write(file); }
                return;
            }
            // A null answer becomes a 404 with no body; any other string, even an empty one, is a
            // 200 with that text as UTF-8.
            String json = answer.apply(req);
            byte[] bytes = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(json == null ? 404 : 200, json == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Splits an application/x-www-form-urlencoded string into the map, decoding keys and values;
     * pairs with no '=' or with an empty key are skipped. Example: "action=a%20b&x&=y" adds only
     * action="a b".
     */
    private static void parse(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * Returns the first recorded request whose action field or path equals the argument, or null
     * when none match; later matches are ignored.
     */
    public Map<String, String> request(String action) {
        for (Map<String, String> r : requests) if (action.equals(r.get("action")) || action.equals(r.get("path"))) return r;
        return null;
    }

    /**
     * Counts recorded requests to exactly this path, whatever their method, so a HEAD and a GET to
     * one file count as two.
     */
    public int count(String path) {
        int n = 0;
        for (Map<String, String> r : requests) if (path.equals(r.get("path"))) n++;
        return n;
    }

    @Override
    public void close() {
        // Delay 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** What MainApplication.attachBaseContext hands the singletons, and the device's ANDROID_ID. */
    public static SharedPreferences prepare(Application app) {
        // Written through the application's content resolver, where the app's Settings.Secure
        // lookups find it under Robolectric.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        MQTTManager.Companion.setContext(app);
        CallAPI.INSTANCE.setContext(app);
        ConfigManager.newInstance(app);
        MainApplication.initImageLoader(app);
        // Returns the app's GoSignage preferences, so tests can store values such as updateURL
        // before the code under test runs.
        return app.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
    }

    /** The system's download service: fetch each request not in served yet, then report it complete. */
    public static void serveDownloads(Set<Long> served) throws Exception {
        Map<Long, DownloadManager.Request> requests;
        // Takes a snapshot of the shadow's static map of enqueued requests while holding the
        // shadow class's lock, so the loop below never walks the live map while the app enqueues
        // more.
        synchronized (ShadowDownloadManager.class) {
            requests = new HashMap<>(ReflectionHelpers.<Map<Long, DownloadManager.Request>>getStaticField(ShadowDownloadManager.class, "requestMap"));
        }
        for (Map.Entry<Long, DownloadManager.Request> e : requests.entrySet()) {
            // Set.add returns false for an id already handled, so across repeated calls each
            // download is fetched and announced once; the caller's set carries that state between
            // calls.
            if (!served.add(e.getKey())) continue;
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(e.getValue());
            File dest = new File(request.getDestination().getPath());
            // Files.copy does not create parent folders, so they are made first.
            dest.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                // REPLACE_EXISTING lets a later download to the same destination overwrite the
                // earlier file.
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Size, progress and status are set before the broadcast, so a receiver that queries
            // the download by its id finds it complete.
            request.setTotalSize(dest.length());
            request.setBytesSoFar(dest.length());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, e.getKey()));
        }
    }

    /** Runs the main looper until the condition holds (the app's HTTP callbacks come on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // A 15-second deadline. Each round runs pending main-looper work, tests the condition,
        // then sleeps 20 ms to let other threads progress, and it fails with an AssertionError
        // once the time is up.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Every text shown under a view. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are joined in depth-first child order, each followed by a newline; a row holding
        // labels "a" and "b" gives "a\nb\n".
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
