/*
 * Static helpers for network checks, commands run through a root shell, HTTP probes and downloads,
 * file lookup and deletion, view search by tag, URL encoding, and array and string joining. Every
 * root command passes through runAsRoot, which refuses when RootTools reports no root, runs the
 * command with su -c and waits for its exit code. The bar toggles do this on a new thread for each
 * call, while rebootDevice blocks its caller. The HTTP helpers open a new connection on each call
 * and disconnect it in finally.
 */
package com.fenletor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.fenletor.common.ResponseListener;

import com.stericson.RootTools.RootTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Setting policy_control to null clears the immersive rule that CMD_HIDE_BARS sets.
     */
    private static final String CMD_SHOW_BARS = "settings put global policy_control null";
    /**
     * immersive.full for every package (*) hides both the status bar and the navigation bar.
     */
    private static final String CMD_HIDE_BARS = "settings put global policy_control immersive.full=*";
    private static final String CMD_REBOOT = "reboot";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns the first non-loopback IPv4 address, or null when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are taken in enumeration order, so on a device with several
            // networks the first IPv4 match wins, whichever interface it is on.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "getLocalIpAddress", e);
        }
        return null;
    }

    /**
     * Shows or hides the status and navigation bars through a root shell, on a background thread.
     */
    public static void setCombinedBarVisibility(final boolean visible) {
        // Each call starts its own thread and the result is only logged, so the caller never
        // learns whether it worked.
        new Thread(() -> {
            try {
                int exitCode = runAsRoot(visible ? CMD_SHOW_BARS : CMD_HIDE_BARS);
                Log.d(TAG, "setCombinedBarVisibility " + visible + " exit code " + exitCode);
            } catch (Exception e) {
                Log.w(TAG, "setCombinedBarVisibility", e);
            }
        }).start();
    }

    /**
     * Same as setCombinedBarVisibility(boolean); the listener is called on the main thread.
     * Success when the command exits with 0, onCancelled when no root shell can be started,
     * responseFailed otherwise.
     */
    public static void setCombinedBarVisibility(final boolean visible, final ResponseListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final int exitCode = runAsRoot(visible ? CMD_SHOW_BARS : CMD_HIDE_BARS);
                if (exitCode == 0) {
                    mainHandler.post(listener::responseSuccessfully);
                } else {
                    final Exception e = new Exception("setCombinedBarVisibility exit code " + exitCode);
                    mainHandler.post(() -> listener.responseFailed(e));
                }
            } catch (IOException e) {
                // Missing root and a failed exec both arrive as IOException and are reported as a
                // cancel rather than a failure.
                Log.w(TAG, "setCombinedBarVisibility", e);
                mainHandler.post(listener::onCancelled);
            } catch (InterruptedException e) {
                mainHandler.post(() -> listener.responseFailed(e));
            }
        }).start();
    }

    /**
     * Blocks until the reboot command ends. Returns false when it could not be run or failed.
     */
    public static boolean rebootDevice() {
        try {
            return runAsRoot(CMD_REBOOT) == 0;
        } catch (Exception e) {
            Log.w(TAG, "rebootDevice", e);
            return false;
        }
    }

    private static int runAsRoot(String command) throws IOException, InterruptedException {
        // Checked first so that a device without root fails with the same IOException type as a
        // failed exec.
        if (!RootTools.isRootAvailable()) {
            throw new IOException("root is not available");
        }
        // The whole command is a single argument to su -c, so the device's shell parses it.
        Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
        // waitFor blocks this thread until su exits and returns its exit code.
        return process.waitFor();
    }

    public static void removeFiles(String[] paths) {
        for (String path : paths) {
            File file = new File(path);
            // delete also returns false for a missing file or a non-empty directory. Each failure
            // is only logged, and the loop goes on.
            if (!file.delete()) {
                Log.w(TAG, "unable to delete " + path);
            }
        }
    }

    /**
     * Searches all descendants of root for views whose tag equals the given one.
     */
    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> views = new ArrayList<>();
        // The search is depth-first: a matching child group's matching descendants are listed
        // before the group itself, and root itself is never tested.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }
            if (tag.equals(child.getTag())) {
                views.add(child);
            }
        }
        return views;
    }

    /**
     * True when a HEAD request to the url answers 200.
     */
    public static boolean checkUrlExistable(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Only exactly 200 counts. A 204 or a 404 gives false, as does a timeout after 5 s on
            // connect or read.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.w(TAG, "checkUrlExistable " + url, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the body of a GET request as UTF-8 text, or null on failure.
     */
    public static String getUrlResponse(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(20000);
            // For a status of 400 or above getInputStream throws, so an error page also gives
            // null.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The whole body is gathered in memory in 2048-byte reads before decoding, so a
            // multi-byte character split across two reads is still decoded correctly.
            byte[] buffer = new byte[2048];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            is.close();
            return os.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "getUrlResponse " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the most recently modified file in the directory, or null when it holds no file.
     */
    public static File getlastFileModified(String dirPath) {
        // listFiles is null when the path is not a readable directory. Subdirectories are filtered
        // out.
        File[] files = new File(dirPath).listFiles(File::isFile);
        if (files == null) {
            return null;
        }
        File lastModified = null;
        for (File file : files) {
            // The comparison is strictly greater, so among files with equal times the first listed
            // is kept. An empty directory leaves null.
            if (lastModified == null || file.lastModified() > lastModified.lastModified()) {
                lastModified = file;
            }
        }
        return lastModified;
    }

    public static boolean checkFileIsNullOrEmpty(File file) {
        return file == null || !file.exists() || file.length() == 0;
    }

    /**
     * Percent-encodes the parts of the URL into an ASCII-only URI.
     */
    public static URI encodeURI(URL url) throws URISyntaxException {
        // The multi-argument constructor quotes characters that are illegal in each part, e.g.
        // path "/a b" becomes "/a%20b". A missing port is -1 and is left out.
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                url.getPath(), url.getQuery(), url.getRef());
        // toASCIIString also percent-encodes non-ASCII characters as UTF-8, and the result is
        // parsed again as a plain URI.
        return new URI(uri.toASCIIString());
    }

    /**
     * True when the text is a URL that encodeURI can turn into a URI.
     */
    public static boolean checkURI(String url) {
        try {
            // new URL rejects text with no protocol or an unknown one, so "example.com/a" gives
            // false.
            encodeURI(new URL(url));
            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }

    /**
     * For example, 1536 gives "1.5 kB".
     */
    public static String toReadableFileSize(long size) {
        // Zero and negative sizes skip the logarithm, which is undefined for them.
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // The group is the whole part of log base 1024 of size, capped at TB. For example, 1023
        // gives group 0 and "1,023 B" where the locale groups digits with commas.
        int digitGroups = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String generateTimeToken() {
        // Milliseconds since the epoch, so two calls in the same millisecond give the same token.
        return String.valueOf(System.currentTimeMillis());
    }

    public static String join(List<String> list, String glue) {
        StringBuilder builder = new StringBuilder();
        // Glue goes only between items: ["a","b"] with "," gives "a,b", and an empty list gives an
        // empty string.
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                builder.append(glue);
            }
            builder.append(list.get(i));
        }
        return builder.toString();
    }

    public static String[] concatAll(String[] first, String[]... rest) {
        int length = first.length;
        for (String[] array : rest) {
            length += array.length;
        }
        // copyOf sizes the result for all the parts and fills in first. Each rest array is then
        // copied after the previous one, e.g. {a} with {b,c} and {d} gives {a,b,c,d}.
        String[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (String[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static int[] concatAll(int[] first, int[]... rest) {
        int length = first.length;
        for (int[] array : rest) {
            length += array.length;
        }
        int[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (int[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * The result has the runtime component type of a.
     */
    public static <T> T[] concat(T[] a, T[] b) {
        T[] result = Arrays.copyOf(a, a.length + b.length);
        // An element of b that is not assignable to a's component type raises ArrayStoreException.
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Drops repeated elements and keeps the first occurrence of each, in order. The result has
     * the runtime component type of array.
     */
    public static <T> T[] unquie(T[] array) {
        LinkedHashSet<T> set = new LinkedHashSet<>(Arrays.asList(array));
        // Equality is by equals and hashCode. The zero-length copy tells toArray which element
        // type to allocate.
        return set.toArray(Arrays.copyOf(array, 0));
    }

    /**
     * Returns the elements of source that are not in remove. The result has the runtime
     * component type of source.
     */
    public static <T> T[] removeAllMatch(T[] source, T[] remove) {
        List<T> list = new ArrayList<>(Arrays.asList(source));
        // removeAll drops every occurrence by equals, e.g. {a,b,a,c} minus {a} gives {b,c}.
        list.removeAll(Arrays.asList(remove));
        return list.toArray(Arrays.copyOf(source, 0));
    }
}
