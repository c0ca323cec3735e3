/*
 * Runs the app under Robolectric for a set stretch of real time and plays the device and system
 * roles the framework leaves out. The DeviceStartup shadow runs prepareDevice before the app's own
 * onCreate. The start test then launches the app or delivers BOOT_COMPLETED, and loops: every
 * STEP_MS it advances the paused main looper by the real time passed, then serves downloads and
 * jobs, follows the activity stack, answers permission dialogs, turns the display, plays scripted
 * input, prints screen text and takes screenshots. The static exitStatus and exitHeld fields link
 * the System.exit hold to that loop, which ends once the app exits.
 */
package com.fenletor.start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.fenletor.layout.usbimage.UsbStick;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The start command: runs the app under Robolectric the way Android would run it on a device.
 *
 * <p>Robolectric creates {@code MainApplication} from the manifest. Just before its
 * {@code onCreate}, the device's part is done here: the clock is set to the wall clock, the
 * device's ANDROID_ID and serial are set, the user's preferences from the command line are written
 * into the app's preference file ("GoSignage", and the default one for keys prefixed
 * "default:"), the permissions the manifest asks for are granted (as {@code adb install -g}), and
 * WorkManager is initialised as its start-up ContentProvider would (Robolectric installs no manifest
 * providers); the external storage is mounted. Then the launcher activity is started and every activity the app starts is followed
 * (pause/resume/stop/destroy as the activity manager does), with the main looper running for the
 * seconds given, in small steps of real time so background threads work alongside.
 *
 * <p>The host parts Robolectric leaves out are done here as the system would: DownloadManager
 * requests are fetched to their destination and reported complete with the
 * ACTION_DOWNLOAD_COMPLETE broadcast; scheduled jobs run in the app's JobService when due; a
 * requested screen orientation turns the display; an app that asks to end its process ends the
 * run. Key and touch input come from the command line.
 *
 * <p>It prints the text of each screen (the TextViews of the activity and its dialogs) whenever it
 * changes, the toasts, and writes PNG screenshots of each activity's window (native graphics).
 *
 * <p>System properties (set through the Maven profile "start"):
 * <ul>
 * <li>start.seconds: how long the app runs (default 30)
 * <li>start.prefs: "key=value key2=value2 ..."; a value "true"/"false" is stored as a boolean,
 *     updateInterval and delayOnStartUpTime as int, anything else as a string; "key:int=5",
 *     "key:bool=true", "key:long=..", "key:float=..", "key:string=5" force the type; "default:key=v"
 *     writes the default SharedPreferences; quote values with spaces: key='a b'
 * <li>start.input: "SECONDS:ACTION ..." with ACTION one of key=MENU (any KEYCODE_ name; HOME puts
 *     the home screen in front),
 *     text=5889 (typed as key events), tap=x,y, fingers=N@x,y (an N-pointer touch),
 *     swipe=x1,y1,x2,y2, back
 * <li>start.out: folder of the screenshots (default target/start)
 * <li>start.shotEvery: also a screenshot of the top window every N seconds (default 0 = only on
 *     changes)
 * <li>start.androidId, start.serial: the device's ANDROID_ID (default 51a9e0c0ffee0001) and
 *     Build.SERIAL (default the Robolectric one)
 * <li>start.qualifiers: the device's screen, Robolectric qualifiers (default
 *     w960dp-h540dp-land-mdpi)
 * <li>start.permissions: grant (default; granted at install) or ask (the app asks; the user allows
 *     each request a second later) or deny (the user denies)
 * <li>start.logcat: true prints the app's android.util.Log output
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w960dp-h540dp-land-mdpi", shadows = {StartApp.DeviceStartup.class, UsbStick.Connection.class})
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    // Preference file that start.prefs keys without the default: prefix are written to.
    static final String PREF_FILE = "GoSignage";
    // Keys whose all-digit values writePreferences stores as int rather than string when no type
    // is given.
    static final Set<String> INT_PREFS = new HashSet<>(java.util.Arrays.asList("updateInterval", "delayOnStartUpTime"));
    // Real milliseconds slept in each loop pass. The looper is then advanced by the measured gap,
    // which includes the pass's own work, so it moves by about this much or more.
    static final long STEP_MS = 40;

    /** Set when the app asked for its process to end (System.exit); the run ends then. */
    static volatile Integer exitStatus;
    // Throwable from MainApplication.onCreate; start checks it before launching and fails with it
    // as the cause.
    static volatile Throwable applicationOnCreateError;
    // The security manager that was in place before holdProcessExit; releaseProcessExit puts it
    // back.
    static SecurityManager previousSecurityManager;
    // While true, checkExit records and refuses an exit. It is cleared after the run and when
    // onCreate throws, so exits after that go through.
    static volatile boolean exitHeld;
    // Keeps holdProcessExit from installing a second manager until releaseProcessExit resets it.
    static boolean securityManagerInstalled;

    // ------------------------------------------------------------------------------------------
    // The device, before MainApplication.onCreate
    // ------------------------------------------------------------------------------------------

    /**
     * Shadow of the app's Application class: runs the device's preparation, then the app's own
     * onCreate unchanged. Android runs the manifest's ContentProviders (WorkManager's initializer
     * among them) between attachBaseContext and onCreate; this is that moment.
     */
    @Implements(className = "com.fenletor.signage.MainApplication", isInAndroidSdk = false)
    public static class DeviceStartup extends ShadowApplication {
        /**
         * The app's Application object this shadow is attached to; the reflector calls its real
         * onCreate.
         */
        @RealObject Application application;

        @Implementation
        protected void onCreate() {
            // Preparation comes first, so preferences, permissions and WorkManager already exist
            // when the app's onCreate reads them.
            prepareDevice(application, this);
            try {
                // The @Direct call runs MainApplication's own onCreate body rather than this
                // shadow method, which would otherwise call itself again.
                reflector(ApplicationOnCreate.class, application).onCreate();
            } catch (Throwable t) {
                applicationOnCreateError = t;
                // Lets a System.exit that follows the failure end the JVM instead of being held.
                exitHeld = false;
                System.out.println("[start] MainApplication.onCreate threw: " + t);
                // Rethrown so that Robolectric's setup sees the failure as well.
                throw t;
            }
        }
    }

    // Reflector interface whose @Direct onCreate reaches the real MainApplication.onCreate past
    // the shadow.
    @ForType(className = "com.fenletor.signage.MainApplication")
    interface ApplicationOnCreate {
        @Direct
        void onCreate();
    }

    // Returns def when the property is unset, blank, or still starts with "${" as an unresolved
    // placeholder; any other value comes back trimmed.
    static String prop(String name, String def) {
        String v = System.getProperty(name);
        return v == null || v.trim().isEmpty() || v.startsWith("${") ? def : v.trim();
    }

    // The order of steps matters. The exit hold comes before anything that could exit, the
    // preferences are written before the app can read them, and WorkManager is initialised last,
    // and only when no instance exists yet.
    static void prepareDevice(Application app, ShadowApplication shadowApp) {
        if (Boolean.parseBoolean(prop("start.logcat", "false"))) {
            // ShadowLog then echoes the app's android.util.Log calls to standard output.
            ShadowLog.stream = System.out;
        }
        // Installed first, so an exit from any later step or from onCreate is already held.
        holdProcessExit();
        // The device's wall clock (Robolectric's starts at 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The device's identity.
        String androidId = prop("start.androidId", "51a9e0c0ffee0001");
        // The ANDROID_ID read through Settings.Secure is this property or the built-in default.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        String serial = prop("start.serial", null);
        // Without start.serial, Build.SERIAL keeps Robolectric's value.
        if (serial != null) ShadowBuild.setSerial(serial);
        System.out.println("[start] device: ANDROID_ID=" + androidId + " serial=" + android.os.Build.SERIAL
                + " screen=" + RuntimeEnvironment.getQualifiers());
        // The device's storage is mounted (Robolectric's reports "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Public folders (Download, ...) inside it, as on a device (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        System.out.println("[start] external storage " + Environment.getExternalStorageState() + " at "
                + Environment.getExternalStorageDirectory());
        // Permissions granted at install (start.permissions=grant).
        String permissions = prop("start.permissions", "grant");
        // Only "grant" grants anything here. With ask or deny the permissions stay ungranted, so
        // the app's runtime requests reach answerPermissionRequests.
        if (permissions.equals("grant")) {
            try {
                PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
                // requestedPermissions is null when the manifest declares no permissions; then
                // nothing is granted.
                if (info.requestedPermissions != null) {
                    shadowApp.grantPermissions(info.requestedPermissions);
                    System.out.println("[start] permissions granted at install: " + String.join(", ", info.requestedPermissions));
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // An empty start.prefs gives no tokens, so no preference file is touched.
        writePreferences(app, prop("start.prefs", ""));
        // The device's cameras (Robolectric's camera stands in): a back and a front one.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // Ids 0 and 1 are the indices under which android.hardware.Camera lists these two cameras.
        ShadowCamera.addCameraInfo(0, back);
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        System.out.println("[start] cameras: 0 back, 1 front");
        // A USB stick (start.usb=folder): the folder's files in the stick's image folder.
        String usb = prop("start.usb", null);
        if (usb != null) {
            // Only regular files directly in the folder are taken. listFiles returns null when the
            // path is not a directory or cannot be read, and that stops the run.
            File[] files = new File(usb).listFiles(File::isFile);
            if (files == null) throw new IllegalArgumentException("start.usb: no folder " + usb);
            // names[i] and data[i] stay paired by index when they are passed to UsbStick.fat32.
            String[] names = new String[files.length];
            byte[][] data = new byte[files.length][];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
                try {
                    data[i] = java.nio.file.Files.readAllBytes(files[i].toPath());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The folder name comes from the app's usb_image_folder_name string resource, looked
            // up by name through getIdentifier.
            String folder = app.getString(app.getResources().getIdentifier("usb_image_folder_name", "string", app.getPackageName()));
            // Kept in a static field of the Connection shadow listed in @Config.
            UsbStick.Connection.disk = UsbStick.fat32(folder, names, data);
            // true registers the device as one the app already has USB permission for.
            shadowOf((android.hardware.usb.UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(UsbStick.device(), true);
            System.out.println("[start] USB stick attached: " + folder + "/ " + String.join(", ", names));
        }
        // The device's AlarmManager: alarms go off when the clock reaches them.
        ShadowAlarmManager.setAutoSchedule(true);
        // The device's battery: full and on mains power until a battery= input changes it.
        battery(app, "100,1");
        // WorkManager's start-up provider: WorkManagerInitializer calls initialize with the
        // default Configuration.
        boolean initialised;
        // getInstance throws IllegalStateException while WorkManager has not been initialised,
        // which tells that case apart from an app that initialised it itself.
        try {
            WorkManager.getInstance(app);
            initialised = true;
        } catch (IllegalStateException notYet) {
            initialised = false;
        }
        // Calling initialize a second time would throw, so it only runs when getInstance failed.
        if (!initialised) {
            WorkManager.initialize(app, new androidx.work.Configuration.Builder().build());
            System.out.println("[start] WorkManager initialised (default Configuration)");
        }
    }

    // Parses the start.prefs tokens and writes each one to its file. One editor per file is opened
    // on first use, and all of them are committed only after every token has parsed, so a bad
    // token throws before anything is written. Example: default:kiosk:bool=true goes to file
    // <package>_preferences, key kiosk, type bool; updateInterval=5 goes to PREF_FILE as int 5.
    static void writePreferences(Context context, String spec) {
        Map<String, SharedPreferences.Editor> editors = new LinkedHashMap<>();
        for (String token : splitArgs(spec)) {
            int eq = token.indexOf('=');
            // An eq of 0 (empty key) or -1 (no '=') is rejected. The value may be empty and may
            // contain further '=' signs, since only the first one splits.
            if (eq <= 0) throw new IllegalArgumentException("start.prefs: not key=value: " + token);
            String key = token.substring(0, eq);
            String value = token.substring(eq + 1);
            String file = PREF_FILE;
            // The prefix is only recognised at the very start of the key; placed anywhere else it
            // stays part of the key or the type.
            if (key.startsWith("default:")) {
                key = key.substring("default:".length());
                file = context.getPackageName() + "_preferences";
            }
            String type = null;
            // Splits at the first colon, so the type is everything after it; a colon at position 0
            // stays in the key.
            int colon = key.indexOf(':');
            if (colon > 0) {
                type = key.substring(colon + 1);
                key = key.substring(0, colon);
            }
            if (type == null) {
                // Without a type, exactly "true" or "false" becomes a boolean, and digits become
                // an int only for INT_PREFS keys. So delayOnStartUpTime=20 is an int, but
                // volume=20 stays the string "20".
                if (value.equals("true") || value.equals("false")) type = "bool";
                else if (INT_PREFS.contains(key) && value.matches("-?\\d+")) type = "int";
                else type = "string";
            }
            // The LinkedHashMap commits the files in the order they were first used.
            SharedPreferences.Editor editor = editors.computeIfAbsent(file,
                    f -> context.getSharedPreferences(f, Context.MODE_PRIVATE).edit());
            switch (type) {
                // Boolean.parseBoolean gives false for anything other than "true" in any case, so
                // key:bool=yes stores false. The number parsers throw NumberFormatException on
                // text they cannot read.
                case "bool": case "boolean": editor.putBoolean(key, Boolean.parseBoolean(value)); break;
                case "int": editor.putInt(key, Integer.parseInt(value)); break;
                case "long": editor.putLong(key, Long.parseLong(value)); break;
                case "float": editor.putFloat(key, Float.parseFloat(value)); break;
                case "string": editor.putString(key, value); break;
                default: throw new IllegalArgumentException("start.prefs: unknown type " + type + " of " + key);
            }
            System.out.println("[start] pref " + file + ": " + key + " (" + type + ") = " + value);
        }
        // commit writes synchronously, so the values are in place before the app's onCreate runs.
        for (SharedPreferences.Editor editor : editors.values()) editor.commit();
    }

    /** Splits on blanks, keeping '...' and "..." together. */
    static List<String> splitArgs(String s) {
        // A quote opens a run that lasts until the same quote character. The quotes are dropped,
        // the other kind of quote inside the run is kept, and quoted text joins any unquoted text
        // next to it in one token. any keeps an empty quoted token, so '' yields "" rather than
        // nothing, and an unclosed quote runs to the end. Example: key='a b' c gives [key=a b, c].
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        boolean any = false;
        for (char c : s.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else cur.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                any = true;
            } else if (Character.isWhitespace(c)) {
                if (any || cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
            }
        }
        if (any || cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** The process ends when the app calls System.exit: held here, the run then ends. */
    @SuppressWarnings("removal")
    static synchronized void holdProcessExit() {
        // Installs a SecurityManager that allows every permission but turns System.exit into a
        // SecurityException while exitHeld is set, recording the status so the run loop stops.
        // Where setSecurityManager throws UnsupportedOperationException, exits are not held and
        // only a message is printed.
        if (securityManagerInstalled) return;
        previousSecurityManager = System.getSecurityManager();
        try {
            System.setSecurityManager(new SecurityManager() {
                // Every other permission check passes, so the app runs as it would without a
                // security manager.
                @Override public void checkPermission(Permission perm) { }
                @Override public void checkPermission(Permission perm, Object context) { }
                @Override public void checkExit(int status) {
                    if (!exitHeld) return;
                    for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                        // the test JVM's own end (Maven Surefire) is not the app's
                        if (frame.getClassName().startsWith("org.apache.maven.surefire")) return;
                    }
                    // Only the first exit's status is kept; later exits are still refused.
                    if (exitStatus == null) {
                        exitStatus = status;
                        System.out.println("[start] the app ended its process (exit " + status + ") on thread "
                                + Thread.currentThread().getName());
                    }
                    // The exception stops Runtime.exit from ending the JVM, and the thread that
                    // called exit receives it instead.
                    throw new SecurityException("process exit " + status + " (held by the start command)");
                }
            });
            securityManagerInstalled = true;
            exitHeld = true;
        } catch (UnsupportedOperationException e) {
            System.out.println("[start] cannot hold System.exit on this JVM: " + e);
        }
    }

    // Runs after the test. It clears the hold first, so the JVM's own later exit goes through,
    // then puts back the previous security manager.
    @After
    @SuppressWarnings("removal")
    public void releaseProcessExit() {
        exitHeld = false;
        if (securityManagerInstalled) {
            System.setSecurityManager(previousSecurityManager);
            securityManagerInstalled = false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // The run
    // ------------------------------------------------------------------------------------------

    private Application app;
    // Controllers of the activities this class started, in start order with the top last, standing
    // for one task's back stack.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // Activities that already have at least one screenshot. Activity objects compare by identity,
    // so a new instance of the same class counts separately.
    private final Set<Activity> shotOnce = new HashSet<>();
    // Screen text from the previous printScreens, keyed by window name, so only changes are
    // printed.
    private final Map<String, String> lastText = new HashMap<>();
    // Download ids that already have a worker thread; only the run thread reads or changes this
    // set.
    private final Set<Long> handledDownloads = new HashSet<>();
    // Ids whose worker thread has ended, successfully or not. The workers add to it and the run
    // thread drains it, hence a concurrent queue.
    private final ConcurrentLinkedQueue<Long> finishedDownloads = new ConcurrentLinkedQueue<>();
    private final List<Input> inputs = new ArrayList<>();
    private File shotDir;
    // Numbers the screenshot files, the first being 001.
    private int shotCount;
    // Number of toasts already printed, compared with ShadowToast's running count.
    private int toastCount;
    // System.nanoTime at launch, the zero point of elapsedMs and of the input times.
    private long startReal;
    private long lastShotAt;
    // Run time in ms at which a screenshot is due, or -1 when none is due. Starts, resumes,
    // rotation, input and text changes set it.
    private long pendingShotAt = -1;
    // Run time at which the open permission dialog is answered, or -1 while no dialog is open.
    private long permissionAnswerAt = -1;
    // Requests already answered, compared by object, so the last request ShadowActivity keeps is
    // not answered again on every pass.
    private final Set<Object> answeredPermissionRequests = new HashSet<>();

    // One scripted action: at is seconds since launch and action is the text after the colon. done
    // is set once its time has come, whether or not a window took it.
    static final class Input {
        final double at;
        final String action;
        boolean done;
        Input(double at, String action) { this.at = at; this.action = action; }
    }

    // Before the clock starts, it empties the output folder of old PNGs, applies the qualifiers
    // and parses the inputs. It then launches and loops until start.seconds of real time have
    // passed or the app exits, and ends with a last looper run, the screen text and an end
    // screenshot.
    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Seconds of real time, not of Robolectric's clock; fractions are allowed.
        double seconds = Double.parseDouble(prop("start.seconds", "30"));
        shotDir = new File(prop("start.out", "target/start"));
        if (!shotDir.isDirectory() && !shotDir.mkdirs()) throw new IOException("cannot create " + shotDir);
        // Only .png files are removed; any other file in the folder stays.
        for (File old : shotDir.listFiles()) if (old.getName().endsWith(".png")) old.delete();
        String qualifiers = prop("start.qualifiers", null);
        // Applied before any activity is built, so every activity gets these qualifiers.
        if (qualifiers != null) RuntimeEnvironment.setQualifiers(qualifiers);
        for (String token : splitArgs(prop("start.input", ""))) {
            int colon = token.indexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("start.input: not SECONDS:ACTION: " + token);
            // Example: 12.5:tap=100,200 gives at 12.5 and action tap=100,200. Only the first colon
            // splits.
            inputs.add(new Input(Double.parseDouble(token.substring(0, colon)), token.substring(colon + 1)));
        }
        System.out.println("[start] application " + app.getClass().getName() + " (" + app.getPackageName() + "), "
                + seconds + " s, screenshots in " + shotDir.getAbsolutePath());
        if (applicationOnCreateError != null) throw new AssertionError("MainApplication.onCreate failed", applicationOnCreateError);

        // The launcher starts the app's launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("the manifest has no MAIN/LAUNCHER activity");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The display's vsync comes with the clock, as time passes (Robolectric's default draws the
        // next frame at once, moving the clock itself, so an endless animation never lets the
        // main looper become idle).
        ShadowChoreographer.setPaused(true);
        // elapsedMs counts from here, and input times and screenshot times refer to it.
        startReal = System.nanoTime();
        if (Boolean.parseBoolean(prop("start.boot", "false"))) {
            // The device boots: the system broadcasts BOOT_COMPLETED instead of the user launching.
            // Its manifest receivers are made and called as the system does.
            Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
            // Each manifest receiver for BOOT_COMPLETED in the app's package is built with its
            // no-argument constructor and called on the run thread. Activities it starts are
            // picked up later by followActivities from the shadow's queue of started activities.
            for (android.content.pm.ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(boot.setPackage(app.getPackageName()), 0)) {
                System.out.println("[start] " + t() + " boot completed -> " + r.activityInfo.name);
                ((android.content.BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, boot);
            }
        } else {
            startActivity(launch);
        }

        long lastIdle = System.nanoTime();
        long lastTextCheck = 0;
        // Each pass sleeps, then moves the main looper's clock by the real time since the previous
        // pass, so alarms and delayed messages keep pace with the wall clock, and then plays the
        // system's parts in a fixed order. Screen text is compared at most every 250 ms.
        while (elapsedMs() < seconds * 1000 && exitStatus == null) {
            Thread.sleep(STEP_MS);
            long now = System.nanoTime();
            // At least 1 ms, so idleFor always moves the clock on; a pass that took 47 ms advances
            // the clock by 47 ms.
            long advance = Math.max(1, (now - lastIdle) / 1_000_000);
            lastIdle = now;
            runMainLooper(advance);
            serveDownloads();
            serveJobs();
            followActivities();
            answerPermissionRequests();
            followOrientation();
            runInputs();
            if (elapsedMs() - lastTextCheck >= 250) {
                lastTextCheck = elapsedMs();
                printScreens();
            }
            takeScheduledShots();
        }
        // One more looper run lets work posted during the last pass run, unless the app has
        // already exited.
        if (exitStatus == null) runMainLooper(1);
        printScreens();
        ActivityController<? extends Activity> top = top();
        if (top != null) screenshot(top.get(), "end");
        System.out.println(String.format(Locale.US, "[start] %.1f s: end of run%s; %d screenshot(s) in %s",
                elapsedMs() / 1000.0, exitStatus != null ? " (process exited " + exitStatus + ")" : "",
                shotCount, shotDir.getAbsolutePath()));
        endProcess();
    }

    // Real time since launch, taken from nanoTime so that changes to the wall clock do not affect
    // it.
    private long elapsedMs() {
        return (System.nanoTime() - startReal) / 1_000_000;
    }

    private String t() {
        return String.format(Locale.US, "%6.1fs", elapsedMs() / 1000.0);
    }

    /** The main thread: runs what is due, with the clock moved on by the real time passed. */
    private void runMainLooper(long ms) {
        // idleFor runs every main-looper task due within ms and moves Robolectric's clock with it;
        // any throwable from a task lands in the catch.
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } catch (Throwable e) {
            // An exception on Android's main thread goes to the process's uncaught-exception
            // handler (the app installs its own).
            System.out.println("[start] " + t() + " uncaught exception on the main thread: " + e);
            e.printStackTrace(System.out);
            // Handing the throwable to the default handler acts out the main thread dying. If that
            // handler exits the process, the held exit shows up here as the SecurityException.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler != null) {
                try {
                    handler.uncaughtException(Thread.currentThread(), e);
                } catch (SecurityException held) {
                    // the process exit, held
                } catch (Throwable t2) {
                    System.out.println("[start] the uncaught-exception handler threw: " + t2);
                }
            }
            // Any uncaught main-thread exception ends the run with status 1, unless an exit status
            // was already recorded.
            if (exitStatus == null) exitStatus = 1;
        }
    }

    /** The process ends: threads the app left running stop with it. */
    private void endProcess() {
        // Only threads whose name contains ANR-WatchDog are interrupted; other app threads are
        // left as they are.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains("ANR-WatchDog")) thread.interrupt();
        }
    }

    // ---- activities ------------------------------------------------------------------------

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    // Lifecycle as the activity manager drives it; each controller's state is kept here.
    private final Map<ActivityController<? extends Activity>, String> state = new HashMap<>();

    // Each step acts only from the state it expects, so a call on an activity already past that
    // state does nothing. stop and destroy first go through the earlier steps.
    private void pause(ActivityController<? extends Activity> c) {
        if ("resumed".equals(state.get(c))) {
            c.pause();
            state.put(c, "paused");
        }
    }

    private void stop(ActivityController<? extends Activity> c) {
        pause(c);
        if ("paused".equals(state.get(c))) {
            c.stop();
            state.put(c, "stopped");
        }
    }

    private void destroy(ActivityController<? extends Activity> c) {
        stop(c);
        if ("stopped".equals(state.get(c))) {
            c.destroy();
            state.put(c, "destroyed");
        }
        // The controller leaves the stack whatever its state, so one without a recorded state is
        // dropped without any lifecycle call.
        stack.remove(c);
    }

    // A stopped activity is restarted to paused, then resumed and post-resumed; each resume
    // schedules a screenshot a second later to capture the redrawn window.
    private void resume(ActivityController<? extends Activity> c) {
        if ("stopped".equals(state.get(c))) {
            c.restart();
            state.put(c, "paused");
        }
        if ("paused".equals(state.get(c))) {
            c.resume().postResume();
            state.put(c, "resumed");
            pendingShotAt = elapsedMs() + 1000;
        }
    }

    // Started intents are handled first, so a newly started activity is on the stack before
    // finished ones are looked for. The scan runs from the top down, so removing an entry does not
    // shift the entries still to be visited.
    private void followActivities() {
        // Activities the app started.
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(next);
        }
        // Activities that finished themselves.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                // Only when the top activity finishes does it get a last screenshot and the one
                // below come back; a finished activity lower down is simply destroyed.
                boolean wasTop = i == stack.size() - 1;
                System.out.println("[start] " + t() + " " + name(c.get()) + " finished");
                if (wasTop) shootBeforeLeaving(c);
                destroy(c);
                if (wasTop && !stack.isEmpty()) {
                    System.out.println("[start] " + t() + " back to " + name(top().get()));
                    resume(top());
                }
                if (stack.isEmpty()) System.out.println("[start] " + t() + " no activity left");
            }
        }
    }

    // Handles one intent the way the activity manager would. It resolves the class and applies
    // CLEAR_TASK with NEW_TASK, CLEAR_TOP and SINGLE_TOP to the single stack. Otherwise it pauses
    // the top, builds and resumes the new activity, and then stops or destroys the old top: old
    // onPause, new activity up, old onStop.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved through the package manager; when nothing matches,
            // component stays null and the intent is logged as not opened.
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null) {
                component = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
        // Checked before the package test, so the permission request's intent is not logged as a
        // request to another app.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            return; // the permission dialog: answerPermissionRequests
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("[start] " + t() + " the app asked the system for " + intent
                    + (intent.getData() != null ? " data=" + intent.getData() : "") + ": not an activity of the app, not opened");
            return;
        }
        Class<? extends Activity> cls;
        try {
            // false loads the class without running its static initialisers; they run when
            // Robolectric builds the activity.
            cls = (Class<? extends Activity>) Class.forName(component.getClassName(), false, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            System.out.println("[start] " + t() + " no class " + component.getClassName() + " for " + intent);
            return;
        }
        int flags = intent.getFlags();
        // Only with both flags set is the whole stack destroyed, top first.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                ActivityController<? extends Activity> c = top();
                System.out.println("[start] " + t() + " task cleared: " + name(c.get()));
                destroy(c);
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            for (int i = stack.size() - 1; i >= 0; i--) {
                // Finds the topmost unfinished instance of the class; when there is none,
                // CLEAR_TOP acts like a plain start.
                if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) { found = i; break; }
            }
            if (found >= 0) {
                ActivityController<? extends Activity> target = stack.get(found);
                while (top() != target) {
                    System.out.println("[start] " + t() + " cleared to " + cls.getSimpleName() + ": " + name(top().get()));
                    destroy(top());
                }
                // With SINGLE_TOP the instance reached gets onNewIntent; without it that instance
                // is destroyed too and a fresh one is started below.
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    System.out.println("[start] " + t() + " new intent to " + name(target.get()));
                    pause(target);
                    target.newIntent(intent);
                    resume(target);
                    return;
                }
                destroy(target);
            }
        }
        ActivityController<? extends Activity> top = top();
        // SINGLE_TOP on its own reuses only the top, and only if it has the same class; a lower
        // instance does not count.
        if (top != null && top.get().getClass() == cls && !top.get().isFinishing()
                && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            System.out.println("[start] " + t() + " new intent to " + name(top.get()));
            pause(top);
            top.newIntent(intent);
            resume(top);
            return;
        }
        // Screenshot taken before the pause, so the window being left is captured even if it lived
        // less than a second.
        if (top != null) {
            shootBeforeLeaving(top);
            pause(top);
        }
        System.out.println("[start] " + t() + " starting " + cls.getName());
        // setup drives the new activity through creation to resumed and visible, which is why its
        // state is recorded as resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class) cls, intent).setup();
        stack.add(controller);
        state.put(controller, "resumed");
        if (top != null) {
            // An old top that called finish while launching is destroyed instead of stopped.
            if (top.get().isFinishing()) {
                System.out.println("[start] " + t() + " " + name(top.get()) + " finished");
                destroy(top);
            } else {
                stop(top);
            }
        }
        pendingShotAt = elapsedMs() + 1000;
    }

    /** Each activity's window gets at least one screenshot, also one that lives under a second. */
    private void shootBeforeLeaving(ActivityController<? extends Activity> c) {
        // Skipped once the activity is destroyed, and for one that already has a screenshot.
        if (!shotOnce.contains(c.get()) && !c.get().isDestroyed()) {
            shotOnce.add(c.get());
            screenshot(c.get(), null);
        }
    }

    // Class name plus identity hash, so two instances of one activity class are told apart in the
    // log and in the lastText keys.
    private String name(Activity a) {
        return a.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(a));
    }

    /**
     * A permission request: permissions already granted are granted again without a dialog, ones
     * the manifest does not declare are denied without a dialog; for the others the dialog shows
     * and the user answers a second later (start.permissions=ask allows, deny denies). The dialog
     * pauses the activity; the result comes before it resumes.
     */
    private void answerPermissionRequests() {
        // Called on every pass. It works from the last request that ShadowActivity recorded on the
        // top activity.
        ActivityController<? extends Activity> top = top();
        if (top == null) return;
        ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
        if (request == null || answeredPermissionRequests.contains(request)) return;
        Set<String> declared = new HashSet<>();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) declared.addAll(java.util.Arrays.asList(info.requestedPermissions));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        List<String> ask = new ArrayList<>();
        for (String p : request.requestedPermissions) {
            // Only permissions that are declared and not yet granted open the dialog. If there are
            // none, the result is delivered on this pass without a pause.
            if (declared.contains(p) && app.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) ask.add(p);
        }
        if (!ask.isEmpty()) {
            // On the first pass that sees the request, the dialog opens: the top is paused and the
            // answer is set 1000 ms ahead. Later passes return until that time.
            if (permissionAnswerAt < 0) {
                permissionAnswerAt = elapsedMs() + 1000;
                System.out.println("[start] " + t() + " permission dialog: " + String.join(", ", ask));
                pause(top);
                return;
            }
            if (elapsedMs() < permissionAnswerAt) return;
            permissionAnswerAt = -1;
            // Every start.permissions value except deny allows, so ask and an unknown word both
            // grant.
            boolean allow = !prop("start.permissions", "grant").equals("deny");
            String[] asked = ask.toArray(new String[0]);
            if (allow) shadowOf(app).grantPermissions(asked);
            else shadowOf(app).denyPermissions(asked);
            System.out.println("[start] " + t() + " the user " + (allow ? "allows " : "denies ") + String.join(", ", ask));
        }
        answeredPermissionRequests.add(request);
        // Each result is the current grant state, read after the grant or deny above.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        top.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // resume acts only when the dialog paused the activity; an activity still resumed is left
        // as it is.
        resume(top);
    }

    /** The window manager turns the display to the orientation the top activity asks for. */
    private void followOrientation() {
        // Only the landscape and portrait families turn the display; unspecified, sensor, behind
        // and every other value leave it unchanged.
        ActivityController<? extends Activity> top = top();
        if (top == null) return;
        int requested = top.get().getRequestedOrientation();
        String want;
        switch (requested) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                want = "land"; break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                want = "port"; break;
            default:
                return;
        }
        int current = app.getResources().getConfiguration().orientation;
        if ((want.equals("land") && current == Configuration.ORIENTATION_LANDSCAPE)
                || (want.equals("port") && current == Configuration.ORIENTATION_PORTRAIT)) return;
        System.out.println("[start] " + t() + " display turned to " + want + " for " + name(top.get()));
        // The leading "+" applies the orientation on top of the current qualifiers and keeps the
        // rest.
        RuntimeEnvironment.setQualifiers("+" + want);
        Configuration config = new Configuration(app.getResources().getConfiguration());
        // Activities below the top get the new configuration when they come back.
        top.configurationChange(config);
        pendingShotAt = elapsedMs() + 1000;
    }

    // ---- JobScheduler: the system's job service ------------------------------------------------

    /** When each scheduled job is due, by the JobInfo instance (a job scheduled again is a new one). */
    private final Map<JobInfo, Long> jobsDue = new java.util.IdentityHashMap<>();
    // One JobService per class name, created on first use and reused for every later job.
    private final Map<String, JobService> jobServices = new HashMap<>();

    /**
     * The device's JobScheduler (Robolectric's only keeps the jobs): a scheduled job runs once its
     * minimum latency has passed, in the app's JobService (WorkManager's SystemJobService runs the
     * app's workers). A job scheduled again under its id is a new job.
     */
    @SuppressWarnings("unchecked")
    private void serveJobs() {
        // A job's due time is fixed on the first pass that sees it: the current elapsed realtime
        // plus its minimum latency. Once due, it runs once and is marked Long.MAX_VALUE, so that
        // same JobInfo never runs again while it stays pending. Example: a latency of 5000 first
        // seen at 1000 runs on the first pass at or after 6000.
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        long now = SystemClock.elapsedRealtime();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (now < jobsDue.computeIfAbsent(job, j -> now + j.getMinLatencyMillis())) continue;
            jobsDue.put(job, Long.MAX_VALUE);
            String name = job.getService().getClassName();
            JobService service = jobServices.get(name);
            try {
                if (service == null) {
                    // Built and created through Robolectric; its onStartJob result is not used
                    // here.
                    service = Robolectric.buildService((Class<JobService>) Class.forName(name)).create().get();
                    jobServices.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("[start] " + t() + " job " + job.getId() + " runs in " + service.getClass().getSimpleName());
            // The argument list follows JobParameters' non-public constructor at the SDK level in
            // @Config, with the job's id, extras and clip data and null in the remaining object
            // slots.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    job.getClipData(), job.getClipGrantFlags(), false, false, false, null, null, null));
        }
    }

    // ---- DownloadManager: the system's download service ---------------------------------------

    @SuppressWarnings("unchecked")
    private void serveDownloads() {
        // Copies ShadowDownloadManager's static request map, read by reflection by field name,
        // while holding the shadow's class lock, and starts one daemon thread per new id.
        // Completion broadcasts go out later from the run thread for the ids the workers have
        // finished.
        Map<Long, DownloadManager.Request> requests;
        synchronized (ShadowDownloadManager.class) {
            Map<Long, DownloadManager.Request> map =
                    ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
            requests = new LinkedHashMap<>(map);
        }
        for (Map.Entry<Long, DownloadManager.Request> e : requests.entrySet()) {
            long id = e.getKey();
            // add returns false for an id already handled, so each request is fetched once.
            if (!handledDownloads.add(id)) continue;
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(e.getValue());
            request.setStatus(DownloadManager.STATUS_RUNNING);
            Thread worker = new Thread(() -> download(id, request), "start-download-" + id);
            // A daemon thread, so an unfinished download does not keep the JVM alive after the
            // run.
            worker.setDaemon(true);
            worker.start();
        }
        Long done;
        while ((done = finishedDownloads.poll()) != null) {
            Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done);
            // Addressed to the app's package, so only the app's receivers get it.
            complete.setPackage(app.getPackageName());
            app.sendBroadcast(complete);
        }
    }

    private void download(long id, ShadowDownloadManager.ShadowRequest request) {
        Uri uri = request.getUri();
        Uri destination = request.getDestination();
        String result;
        try {
            // Runs on its worker thread. Any IOException, a missing destination included, marks
            // the request failed, and the id is still queued so the app gets its completion
            // broadcast.
            if (destination == null || destination.getPath() == null) throw new IOException("no destination");
            File file = new File(destination.getPath());
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            for (Pair<String, String> header : request.getRequestHeaders()) conn.addRequestProperty(header.first, header.second);
            int code = conn.getResponseCode();
            // Every non-2xx status fails without reading the body; for 404, 404 / 100 = 4.
            if (code / 100 != 2) {
                conn.disconnect();
                request.setStatus(DownloadManager.STATUS_FAILED);
                result = "failed, HTTP " + code;
            } else {
                // -1 when the server sends no length; the total is then set afterwards from the
                // bytes received.
                long total = conn.getContentLengthLong();
                request.setTotalSize(total);
                long got = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // Progress is published after each chunk of up to 64 KiB; read returns -1 at
                    // the end of the stream.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        got += n;
                        request.setBytesSoFar(got);
                    }
                }
                if (total < 0) request.setTotalSize(got);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                result = got + " bytes to " + file;
            }
        } catch (IOException ex) {
            request.setStatus(DownloadManager.STATUS_FAILED);
            result = "failed, " + ex;
        }
        System.out.println("[start] " + t() + " DownloadManager #" + id + " " + uri + ": " + result);
        finishedDownloads.add(id);
    }

    // ---- input -------------------------------------------------------------------------------

    /** The window that takes input: the last shown dialog, else the top activity. */
    private Object inputWindow() {
        // The shadow's list of shown dialogs is walked from the end, so the most recently shown
        // dialog that is still showing wins.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /** A focusable popup window (a spinner's list) shown last, which gets the keys, or null. */
    private static View focusedPopup() {
        // Reads WindowManagerGlobal's private parallel lists of root views and their layout params
        // by reflection. The same index gives a view and its params, and walking from the end
        // finds the most recently added window first.
        Object global = android.view.WindowManagerGlobal.getInstance();
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        List<android.view.WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        for (int i = views.size() - 1; i >= 0; i--) {
            int type = params.get(i).type;
            // Sub-window types are the windows attached to a parent window, such as popup windows.
            boolean popup = type >= android.view.WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && type <= android.view.WindowManager.LayoutParams.LAST_SUB_WINDOW;
            boolean focusable = (params.get(i).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
            if (popup && focusable && views.get(i).isShown()) return views.get(i);
        }
        return null;
    }

    /**
     * As the system's input stages do: a navigation key first takes the window out of touch mode
     * (giving focus to its first view), then goes to the window, and moves the focus when no view
     * took it. A window that an earlier event closed (a key's up after its down dismissed the
     * dialog) gets no more events.
     */
    private boolean dispatchKey(Object window, KeyEvent event) {
        // A closed dialog or a finishing activity refuses the event, and the call returns false.
        if (window instanceof Dialog ? !((Dialog) window).isShowing() : ((Activity) window).isFinishing()) return false;
        View popup = focusedPopup();
        View root = popup != null ? popup : window instanceof Dialog ? ((Dialog) window).getWindow().getDecorView()
                : ((Activity) window).getWindow().getDecorView();
        // Only the four D-pad keys carry a focus direction; other keys leave it at 0 and skip both
        // focus steps.
        int direction = 0;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
        }
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        // On a D-pad down in touch mode, touch mode is left first; if leaveTouchMode moved the
        // focus, the key is used up by that.
        if (direction != 0 && event.getAction() == KeyEvent.ACTION_DOWN && attachInfo != null
                && ReflectionHelpers.<Boolean>getField(attachInfo, "mInTouchMode")) {
            ReflectionHelpers.setField(attachInfo, "mInTouchMode", false);
            if (ReflectionHelpers.<Boolean>callInstanceMethod(ReflectionHelpers.getField(attachInfo, "mViewRootImpl"), "leaveTouchMode")) {
                return true;
            }
        }
        boolean handled = popup != null ? popup.dispatchKeyEvent(event)
                : window instanceof Dialog ? ((Dialog) window).dispatchKeyEvent(event) : ((Activity) window).dispatchKeyEvent(event);
        // If no view took the key, focusSearch from the focused view picks the next view in that
        // direction; nothing moves when no view has focus.
        if (!handled && direction != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = root.findFocus();
            View next = focused == null ? null : focused.focusSearch(direction);
            if (next != null) handled = next.requestFocus(direction);
        }
        return handled;
    }

    /**
     * Where a dialog's window lies on the screen: placed by its gravity and x/y, as the window
     * manager places it (the screenshot draws it there too).
     */
    private static android.graphics.Rect dialogFrame(Dialog dialog, int screenWidth, int screenHeight) {
        View dv = dialog.getWindow().getDecorView();
        android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Gravity 0 counts as centred. Example: a 400x200 dialog on a 960x540 screen, centred with
        // x and y at 0, gets the frame (280,170)-(680,370).
        int gravity = lp.gravity == 0 ? android.view.Gravity.CENTER : lp.gravity;
        android.graphics.Rect frame = new android.graphics.Rect();
        android.view.Gravity.apply(gravity, dv.getWidth(), dv.getHeight(),
                new android.graphics.Rect(0, 0, screenWidth, screenHeight), lp.x, lp.y, frame);
        return frame;
    }

    // Coordinates are screen coordinates. A dialog's event is shifted by the top-left of its
    // frame, with the screen size taken from the top activity's decor view. The event is recycled
    // after dispatch in every case, so callers pass a freshly obtained one.
    private boolean dispatchTouch(Object window, MotionEvent event) {
        try {
            if (window instanceof Dialog) {
                // Screen coordinates into the dialog window's own, as the input dispatcher does.
                View decor = top().get().getWindow().getDecorView();
                android.graphics.Rect frame = dialogFrame((Dialog) window, decor.getWidth(), decor.getHeight());
                event.offsetLocation(-frame.left, -frame.top);
                return ((Dialog) window).dispatchTouchEvent(event);
            }
            return ((Activity) window).dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }

    // Each input runs once, on the first pass at or after its time, in list order. Several inputs
    // due on one pass all run then, each against the window on top at that moment.
    private void runInputs() {
        for (Input input : inputs) {
            // Example: 2.5:back runs on the first pass where elapsedMs is at least 2500.
            if (input.done || elapsedMs() < input.at * 1000) continue;
            input.done = true;
            Object window = inputWindow();
            if (window == null) {
                System.out.println("[start] " + t() + " input " + input.action + ": no window");
                continue;
            }
            String windowName = window instanceof Dialog ? "dialog over " + name(top().get()) : name((Activity) window);
            System.out.println("[start] " + t() + " input " + input.action + " -> " + windowName);
            String action = input.action;
            // Only the first '=' splits: key=MENU gives kind key and arg MENU, and back, which has
            // no '=', gives an empty arg.
            String arg = action.contains("=") ? action.substring(action.indexOf('=') + 1) : "";
            String kind = action.contains("=") ? action.substring(0, action.indexOf('=')) : action;
            // Event times use the uptime clock, as real key and touch events do.
            long now = SystemClock.uptimeMillis();
            switch (kind) {
                case "back":
                    arg = "BACK";
                    // fall through
                case "key": {
                    // Names are upper-cased and given the KEYCODE_ prefix unless they already have
                    // it, so key=menu and key=KEYCODE_MENU mean the same key.
                    int code = KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg.toUpperCase(Locale.US));
                    if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + arg);
                    // HOME reaches no window; the top activity is only stopped and stays on the
                    // stack.
                    if (code == KeyEvent.KEYCODE_HOME) {
                        // The system keeps HOME: the launcher comes in front of the app's activity.
                        System.out.println("[start] " + t() + " home screen in front: " + name(top().get()) + " stopped");
                        stop(top());
                        break;
                    }
                    dispatchKey(window, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                    // The up comes 50 ms after the down by event time, and dispatchKey drops it if
                    // the down closed the window.
                    dispatchKey(window, new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
                    break;
                }
                case "text": {
                    // The virtual keyboard's map turns the text into key events, with shift where
                    // it is needed. If it returns null, one down/up pair per character is built
                    // from the KEYCODE_ name of the upper-cased character, with shift for
                    // upper-case letters.
                    KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray());
                    if (events == null) {
                        List<KeyEvent> list = new ArrayList<>();
                        for (char c : arg.toCharArray()) {
                            int code = c == ' ' ? KeyEvent.KEYCODE_SPACE
                                    : KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
                            int meta = Character.isUpperCase(c) ? KeyEvent.META_SHIFT_ON : 0;
                            list.add(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
                            list.add(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
                        }
                        events = list.toArray(new KeyEvent[0]);
                    }
                    for (KeyEvent event : events) dispatchKey(window, event);
                    break;
                }
                case "tap": {
                    float[] p = floats(arg, 2);
                    dispatchTouch(window, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
                    // A tap is a down and an up at the same point, 80 ms apart.
                    dispatchTouch(window, MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, p[0], p[1], 0));
                    break;
                }
                case "swipe": {
                    float[] p = floats(arg, 4);
                    dispatchTouch(window, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
                    // Five moves at 20 ms steps along the straight line. From 0,0 to 100,50 they
                    // pass 20,10 then 40,20 up to 100,50, and the up follows at the end point 120
                    // ms after the down.
                    for (int i = 1; i <= 5; i++) {
                        float f = i / 5f;
                        dispatchTouch(window, MotionEvent.obtain(now, now + 20L * i, MotionEvent.ACTION_MOVE,
                                p[0] + (p[2] - p[0]) * f, p[1] + (p[3] - p[1]) * f, 0));
                    }
                    dispatchTouch(window, MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, p[2], p[3], 0));
                    break;
                }
                case "fingers": {
                    // Example: fingers=3@100,200 puts pointers at x 100, 140 and 180 on y 200.
                    int at = arg.indexOf('@');
                    int n = Integer.parseInt(arg.substring(0, at));
                    float[] p = floats(arg.substring(at + 1), 2);
                    multiTouch(window, n, p[0], p[1], now);
                    break;
                }
                case "battery":
                    battery(RuntimeEnvironment.getApplication(), arg);
                    break;
                default:
                    throw new IllegalArgumentException("start.input: unknown action " + action);
            }
            // A screenshot 700 ms after each input, replacing any one already pending.
            pendingShotAt = elapsedMs() + 700;
        }
    }

    /** The system's sticky battery broadcast: "level,plugged" (plugged 1: on mains and charging, 0: on battery). */
    private static void battery(Application app, String spec) {
        // Example: "30,0" sends level 30 on scale 100, unplugged and discharging; any nonzero
        // second number counts as plugged into AC. The broadcast is sticky, so a later
        // registerReceiver for ACTION_BATTERY_CHANGED returns the latest state.
        float[] p = floats(spec, 2);
        boolean plugged = p[1] != 0;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, (int) p[0])
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, plugged ? android.os.BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, plugged ? android.os.BatteryManager.BATTERY_STATUS_CHARGING
                        : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
        System.out.println("[start] battery " + (int) p[0] + "%" + (plugged ? ", charging" : ", on battery"));
    }

    private static float[] floats(String s, int n) {
        // Needs exactly n comma-separated numbers, each trimmed. Any other count throws
        // IllegalArgumentException, and text that is not a number throws NumberFormatException.
        String[] parts = s.split(",");
        if (parts.length != n) throw new IllegalArgumentException("expected " + n + " numbers: " + s);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = Float.parseFloat(parts[i].trim());
        return out;
    }

    /** n fingers put down one after another 40 px apart, then lifted. */
    private void multiTouch(Object window, int n, float x, float y, long now) {
        // All n pointers are described up front, but each event passes only its pointer count, so
        // event k holds the first k pointers.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 40 * i;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long time = now;
        for (int count = 1; count <= n; count++, time += 10) {
            int action = count == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            dispatchTouch(window, MotionEvent.obtain(now, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Fingers are lifted in reverse order, last one first, 10 ms apart, with the time carrying
        // on from the downs.
        for (int count = n; count >= 1; count--, time += 10) {
            int action = count == 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            dispatchTouch(window, MotionEvent.obtain(now, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    // ---- screen text ---------------------------------------------------------------------------

    private void printScreens() {
        // Only the latest toast's text is printed, so several toasts between two checks show as
        // one line.
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastCount) {
            toastCount = toasts;
            System.out.println("[start] " + t() + " toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The current text of the top activity and of each showing dialog, keyed by name; a key
        // whose text is unchanged prints nothing.
        Map<String, String> now = new LinkedHashMap<>();
        ActivityController<? extends Activity> top = top();
        if (top != null) {
            now.put(name(top.get()), screenText(top.get().getWindow().getDecorView()));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog d : dialogs) {
            if (d.isShowing() && d.getWindow() != null) {
                now.put("dialog " + d.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(d)),
                        screenText(d.getWindow().getDecorView()));
            }
        }
        boolean changed = false;
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!e.getValue().equals(lastText.get(e.getKey()))) {
                changed = true;
                System.out.println("[start] " + t() + " screen " + e.getKey() + ":");
                System.out.println(e.getValue().isEmpty() ? "    (no text)" : e.getValue());
            }
        }
        // Only dialogs are reported as closed; activities leaving are logged by the stack code.
        for (String gone : lastText.keySet()) {
            if (!now.containsKey(gone) && gone.startsWith("dialog ")) {
                changed = true;
                System.out.println("[start] " + t() + " " + gone + " closed");
            }
        }
        lastText.clear();
        lastText.putAll(now);
        // A change in text asks for a screenshot 300 ms later, unless one is already pending.
        if (changed && pendingShotAt < 0) pendingShotAt = elapsedMs() + 300;
    }

    private String screenText(View root) {
        StringBuilder sb = new StringBuilder();
        collectText(root, sb, 1);
        // Trailing whitespace, the last newline included, is removed so the comparison ignores it.
        return sb.toString().replaceAll("\\s+$", "");
    }

    private void collectText(View view, StringBuilder sb, int depth) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if ((text != null && text.length() > 0) || (hint != null && hint.length() > 0)) {
                sb.append("    ").append(view.getClass().getSimpleName());
                String id = idName(view);
                if (id != null) sb.append(" #").append(id);
                sb.append(": ");
                // Newlines are escaped so each view stays on one output line.
                if (text != null && text.length() > 0) sb.append(text.toString().replace("\n", "\\n"));
                else sb.append("(hint) ").append(hint);
                sb.append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), sb, depth + 1);
        }
    }

    private String idName(View view) {
        int id = view.getId();
        // NO_ID is -1; ids at or below zero get no name, and a lookup that throws also gives null.
        if (id == View.NO_ID || id <= 0) return null;
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- screenshots ---------------------------------------------------------------------------

    private void takeScheduledShots() {
        ActivityController<? extends Activity> top = top();
        if (top == null) return;
        Activity activity = top.get();
        // Read again on every pass; 0 or less turns the periodic shots off.
        double every = Double.parseDouble(prop("start.shotEvery", "0"));
        boolean due = pendingShotAt >= 0 && elapsedMs() >= pendingShotAt;
        boolean periodic = every > 0 && elapsedMs() - lastShotAt >= every * 1000;
        // An activity without a screenshot gets one at once, unless a timed shot is pending, which
        // will cover it.
        boolean first = !shotOnce.contains(activity) && pendingShotAt < 0;
        if (due || periodic || first) {
            // Any one trigger clears the pending time, and screenshot resets the periodic timer.
            pendingShotAt = -1;
            shotOnce.add(activity);
            screenshot(activity, null);
        }
    }

    /** The activity's window, with its showing dialogs drawn over it as the window manager does. */
    private void screenshot(Activity activity, String tag) {
        lastShotAt = elapsedMs();
        try {
            View decor = activity.getWindow().getDecorView();
            int width = decor.getWidth();
            int height = decor.getHeight();
            // A zero size means the decor view was never laid out; it is then measured and laid
            // out at the display size so it can still be drawn.
            if (width <= 0 || height <= 0) {
                android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                width = dm.widthPixels;
                height = dm.heightPixels;
                decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, width, height);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A black background, so areas the window leaves transparent come out black.
            canvas.drawColor(Color.BLACK);
            decor.draw(canvas);
            int dialogs = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!d.isShowing() || d.getWindow() == null) continue;
                View dv = d.getWindow().getDecorView();
                if (dv.getWidth() <= 0 || dv.getHeight() <= 0) continue;
                // Drawn over the whole canvas before each dialog, so a second dialog also dims the
                // first.
                canvas.drawColor(0x99000000); // the dim behind a dialog
                canvas.save();
                android.graphics.Rect frame = dialogFrame(d, width, height);
                canvas.translate(frame.left, frame.top);
                dv.draw(canvas);
                canvas.restore();
                dialogs++;
            }
            // The name holds the counter, the run seconds, the class and the markers; the 7th
            // shot, at 12.3 s, of PanelActivity with a dialog is
            // 007-012.3s-PanelActivity-dialog.png.
            String file = String.format(Locale.US, "%03d-%05.1fs-%s%s%s.png", ++shotCount, elapsedMs() / 1000.0,
                    activity.getClass().getSimpleName(), dialogs > 0 ? "-dialog" : "", tag != null ? "-" + tag : "");
            File out = new File(shotDir, file);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            bitmap.recycle();
            System.out.println("[start] " + t() + " screenshot " + out.getPath() + " (" + width + "x" + height + ")");
        } catch (Throwable e) {
            System.out.println("[start] " + t() + " screenshot of " + name(activity) + " failed: " + e);
        }
    }
}
