/*
 * Runs an Android signage screen inside one Activity. It syncs content with SyncFileManager, picks
 * a panel from the config file or from saved preferences, sets the screen orientation, inflates
 * the panel XML and builds a BaseLayout for each content slot. build() starts checkFileSync, which
 * leads to startSignageOnline or startSignage, an optional DelayTask countdown, and then
 * buildContent and buildContentViews. The built layouts sit in baseLayouts, which EventBus
 * handlers search by exact class to pass on MQTT and UI events. Flags such as contentPlaying,
 * isDownloading, isCountDowning and downloadAvailable stop a second build, sync, countdown or file
 * download from starting while one is running.
 */
package com.fenletor.signage.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvato.papercupphone.PaperCupPhone;
import com.orhanobut.logger.Logger;
import com.fenletor.common.Debug;
import com.fenletor.common.DelayTask;
import com.fenletor.common.ResponseListener;
import com.fenletor.data.Error;
import com.fenletor.data.UIEvent;
import com.fenletor.data.UnknownApiActionException;
import com.fenletor.data.UnknownPlaylistException;
import com.fenletor.data.model.Device;
import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadTask;
import com.fenletor.download.SimultaneousDownloadManager;
import com.fenletor.ecategory.ECatalog;
import com.fenletor.ecategory.ECatalogHelper;
import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.PanelLayout;
import com.fenletor.layout.data.PanelSettings;
import com.fenletor.layout.image.ImageShowcase;
import com.fenletor.layout.pickup.PickupNumberDisplay;
import com.fenletor.layout.queue_v4.QueueV4;
import com.fenletor.layout.queue_v4.client.ClientInteractor;
import com.fenletor.layout.queue_v4.core.battery.BatteryChangeReceiver;
import com.fenletor.layout.queue_v4.core.battery.BatteryStatus;
import com.fenletor.layout.queueclient.QueueClient;
import com.fenletor.media.playback.PlaybackController;
import com.fenletor.media.playback.PlaybackManager;
import com.fenletor.model.MQTTConnection;
import com.fenletor.model.MQTTMessage;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.mqtt.MQTTService;
import com.fenletor.registration.data.Status;
import com.fenletor.signage.R;
import com.fenletor.sound.SoundPlayerHelper;
import com.fenletor.utils.Utils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one Activity. Its constructor inflates the main layout and registers for
 * EventBus events, and destroy() undoes the registration. Most state lives in the boolean flags
 * below, which the sync callbacks, the countdown and the event handlers all read and write.
 */
public class PanelBuilder {
    public static final String TAG = PanelBuilder.class.getSimpleName();

    /**
     * Set to null by destroy(). The sync callbacks and startSignageOnline check for null and
     * return early, so a late callback after teardown does nothing.
     */
    private Activity activity;
    /**
     * Current screen orientation as the panel settings encode it, "1" for landscape and "2" for
     * portrait. setOrientation derives it from the resource configuration and compares it with the
     * settings' orientation.
     */
    private String orientation;
    /**
     * Stays null unless a synchronized start countdown finishes. It then holds the agreed start
     * time and goes to every image showcase and swipe slideshow builder.
     */
    private Calendar fineTuneStart = null;
    /**
     * These four error views are looked up once in buildErrorView, after the constructor has
     * inflated layout_main. The setError overloads and hideErrorView then toggle them.
     */
    private ViewGroup errorMessage;
    private TextView errorMessageTextView;
    private View offlineContentIndicator;
    private ImageView errorMessageIcon;
    /**
     * Replaced with a new list on each setPanelLayouts call and set to null by removeAllViews.
     * Read it through getBaseLayouts, which recreates an empty list on demand.
     */
    private ArrayList<BaseLayout> baseLayouts;
    private ProgressBar progressBarStartUp;
    /**
     * Written by both ConnectionStatus handlers. The queue number display callback reads it to
     * choose between publishing to the broker and showing the number locally.
     */
    private boolean mqttConnected = false;


    /**
     * These ids lie above 100, the same threshold setPanelLayouts uses for version-2 settings.
     * Above it, slot containers are created at runtime from each entry's size and margins instead
     * of being taken from an inflated panel.
     */
    private static final int FULLSCREEN = 101;
    private static final int HORIZONTAL = 102;
    private static final int VERTICAL = 103;

    /**
     * Compared with the numeric layoutID string from the config file or with the saved
     * "selectedLayout" preference, whose default "3" selects LAYOUT_FULL_SCREEN_LANDSCAPE_WEBVIEW.
     */
    private static final int LAYOUT_FULL_SCREEN = 1;
    private static final int LAYOUT_FULL_SCREEN_VIDEO = 2;
    private static final int LAYOUT_FULL_SCREEN_LANDSCAPE_WEBVIEW = 3;
    private static final int LAYOUT_FULL_SCREEN_LANDSCAPE_DUAL_WEBVIEW = 23;
    private static final int LAYOUT_2_IMAGE_QUEUE = 4;
    private static final int LAYOUT_2_QUEUE_IMAGE = 5;
    private static final int LAYOUT_2_VIDEO_WEBVIEW = 6;
    private static final int LAYOUT_2_IMAGE_WEBVIEW = 7;
    private static final int LAYOUT_3_IMAGE_WEBVIEW_VIDEO = 8;
    private static final int LAYOUT_3_IMAGE_OVERLAY_VIDEO_TICKER = 13;
    private static final int LAYOUT_3_IMAGE_QUEUE_VIDEO = 10;
    private static final int LAYOUT_3_VIDEO_IMAGE_TEXT = 9;
    private static final int LAYOUT_3_WEBVIEW_IMAGE_TEXT = 11;
    private static final int LAYOUT_4_WEBVIEW_IMAGE_VIDEO_TEXT = 12;
    private static final int SIDELOAD_LAYOUT_2_WEBVIEW_WEBVIEW = 14;
    private static final int SIDELOAD_LAYOUT_2_IMAGE_VIDEO = 15;
    private static final int LAYOUT_QUEUE_TV = 16;
    private static final int LAYOUT_FULL_SCREEN_PORTRAIT_WEBVIEW = 17;
    private static final int LAYOUT_FULL_SCREEN_WEBVIEW = 18;
    private static final int LAYOUT_QUEUE_TABLET = 19;
    private static final int LAYOUT_QUEUECLIENT_V4 = 20;
    private static final int LAYOUT_USB_IMAGE = 21;
    private static final int LAYOUT_CAMERA = 22;

    /**
     * Set true at the start of setPanelLayouts and false in removeAllViews. build() and
     * startSignageOnline do nothing while it is true, so one sync cannot build the panel twice.
     */
    private boolean contentPlaying = false;
    /**
     * True while a DelayTask countdown is running. It stops startSignage from starting a second
     * countdown and makes the interval sync handler skip its run.
     */
    private boolean isCountDowning = false;
    /**
     * Set just before SyncFileManager starts and cleared in each of its callbacks. While it is
     * true, checkFileSync returns at once.
     */
    private boolean isDownloading = false;
    private boolean orientationChanged = false;
    /**
     * Set only when the settings ask for orientation "3", and never reset in this class. Once set,
     * both buildContent and buildContentAfterOrientationChanged build the views.
     */
    private boolean useSensorDetectOrientation = false;

    private TextView downloadFileTextView = null;
    private ViewGroup downloadFileViewGroup = null;
    /**
     * Acts as a one-at-a-time guard for downloadStickerImage. It is false while a requested file
     * download runs, and publishStatus reports its value in each status message.
     */
    private boolean downloadAvailable = true;

    /**
     * Order matters here. setContentView must run before buildErrorView and before the progress
     * bar lookup, because findViewById only finds views of the layout already set.
     */
    public PanelBuilder(Activity activity)
    {
        Log.i(TAG, "PanelBuilder: construct");

        this.activity = activity;
        contentPlaying = false;
        isCountDowning = false;
        activity.setContentView(R.layout.layout_main);
        buildErrorView();
        // Registration makes every @Subscribe method below live from this point on. destroy() is
        // the matching unregister.
        EventBus.getDefault().register(this);
        progressBarStartUp = activity.findViewById(R.id.progressBar_startUp);
    }

    /**
     * Never returns null. After removeAllViews has cleared the field, the next call makes a fresh
     * empty list, so callers can iterate without a null check.
     */
    private ArrayList<BaseLayout> getBaseLayouts()
    {
        if (baseLayouts == null) {
            baseLayouts = new ArrayList<>();
        }
        return baseLayouts;
    }

    /**
     * Collects the built layouts whose runtime class is exactly clazz, skipping null entries.
     * Subclasses do not match: a layout whose class extends ImageShowcase is not returned for
     * ImageShowcase.class. Returns an empty list when nothing matches.
     */
    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> getObservers(final Class<T> clazz)
    {
        final ArrayList<T> observers = new ArrayList<>();
        for (BaseLayout baseLayout : getBaseLayouts()) {
            if (baseLayout == null) {
                continue;
            }
            final Class<?> baseLayoutClass = baseLayout.getClass();
            if (baseLayoutClass == clazz) {
                observers.add((T) baseLayout);
            }
        }
        return observers;
    }

    private boolean isContentPlaying() {
        return contentPlaying;
    }

    /**
     * Lets outside code clear the flag so that a later build() call runs the sync and the build
     * again.
     */
    public void setContentPlaying(boolean b)
    {
        contentPlaying = b;
    }

    /**
     * Reads the panel settings from the config file on every call. When the "useDefaultLayout"
     * preference is set, or the config has no layout id, the id comes from the saved
     * "selectedLayout" (default "3") and the orientation is fixed by that id: for example "16"
     * gives "2", "18" gives "3" and "3" gives "1".
     */
    private PanelSettings getLayoutSettings()
    {
        PanelSettings panelSettings = PlaylistXmlParser.getPanelSettings(ConfigManager.CONFIG_FULL_PATH);
        final SharedPreferences settings = activity.getSharedPreferences("GoSignage", 0);
        final boolean useDefaultLayout = settings.getBoolean("useDefaultLayout", false);

        if (useDefaultLayout || panelSettings.getLayoutID().isEmpty()) {
            panelSettings.setLayoutID(settings.getString("selectedLayout", "3"));
            // A saved layout id that is not a number makes parseInt throw NumberFormatException,
            // which reaches the caller. setPanelView and buildContentViews catch it, but
            // buildContent calls setOrientation without a catch.
            switch (Integer.parseInt(panelSettings.getLayoutID())) {
                case LAYOUT_QUEUE_TV:
                case LAYOUT_FULL_SCREEN_PORTRAIT_WEBVIEW:
                case LAYOUT_QUEUE_TABLET:
                case LAYOUT_QUEUECLIENT_V4:
                case LAYOUT_USB_IMAGE:
                case LAYOUT_CAMERA:
                    panelSettings.setOrientation("2");
                    break;
                case LAYOUT_FULL_SCREEN_WEBVIEW:
                    panelSettings.setOrientation("3");
                    break;
                default:
                    panelSettings.setOrientation("1");
                    break;
            }

        }

        return panelSettings;
    }

    /**
     * Inflates the XML skeleton for the chosen layout into panel_container, then applies the
     * background color and image from the settings. Any exception is logged and not rethrown, so
     * buildContentViews goes on to setPanelLayouts anyway.
     */
    private void setPanelView() {
        try {
            PanelSettings panelSettings = getLayoutSettings();
            final int currentLayout = Integer.parseInt(panelSettings.getLayoutID());
            final SharedPreferences settings = activity.getSharedPreferences("GoSignage", 0);
            final boolean useDefaultLayout = settings.getBoolean("useDefaultLayout", false);
            final String lastLayout = settings.getString("selectedLayout", "3");
            // When useDefaultLayout is true, getLayoutSettings has already copied selectedLayout
            // into the layout id, so both branches give the same number. The choice only matters
            // when the preference changes between the two reads.
            int layout = (useDefaultLayout) ? Integer.parseInt(lastLayout) : currentLayout;
            Debug.write(TAG, "layout " + layout);
            // Ids with no case here, such as 24, inflate nothing. setPanelLayouts then finds no
            // slot containers for them.
            switch (layout) {
                case LAYOUT_FULL_SCREEN_PORTRAIT_WEBVIEW:
                case LAYOUT_FULL_SCREEN:
                case LAYOUT_FULL_SCREEN_VIDEO:
                case LAYOUT_FULL_SCREEN_LANDSCAPE_WEBVIEW:
                case LAYOUT_FULL_SCREEN_WEBVIEW:
                    addView(R.layout.panel_full);
                    break;
                case LAYOUT_2_IMAGE_QUEUE:
                    addView(R.layout.panel_half_queue_number_with_title);
                    break;
                case LAYOUT_2_QUEUE_IMAGE:
                    addView(R.layout.panel_half_queue_number_with_title2);
                    break;
                case LAYOUT_2_VIDEO_WEBVIEW:
                case LAYOUT_2_IMAGE_WEBVIEW:
                    addView(R.layout.panel_half_video_webview);
                    break;
                case LAYOUT_3_IMAGE_WEBVIEW_VIDEO:
                    addView(R.layout.panel_3_image_webview_video);
                    break;
                case LAYOUT_3_VIDEO_IMAGE_TEXT:
                    addView(R.layout.panel_3_video_image_ticker);
                    break;
                case LAYOUT_3_IMAGE_QUEUE_VIDEO:
                    addView(R.layout.panel_3_image_queue_video);
                    break;
                case LAYOUT_3_WEBVIEW_IMAGE_TEXT:
                    addView(R.layout.panel_3_webview_image_ticker);
                    break;
                case LAYOUT_4_WEBVIEW_IMAGE_VIDEO_TEXT:
                    addView(R.layout.panel_4_webview_image_video_ticker);
                    break;
                case LAYOUT_3_IMAGE_OVERLAY_VIDEO_TICKER:
                    addView(R.layout.panel_3_image_overlay_video_ticker);
                    break;
                case SIDELOAD_LAYOUT_2_WEBVIEW_WEBVIEW:
                    addView(R.layout.sideload_layout_2_web_web);
                    break;
                case SIDELOAD_LAYOUT_2_IMAGE_VIDEO:
                    addView(R.layout.sideload_layout_2);
                    break;
                case LAYOUT_QUEUE_TV:
                    addView(R.layout.layout_queue_tv);
                    break;
                case LAYOUT_QUEUECLIENT_V4:
                    addView(R.layout.layout_queue_v4);
                    break;
                case FULLSCREEN:
                    addView(R.layout.layout_fullscreen);
                    break;
                case HORIZONTAL:
                    addView(R.layout.layout_horizontal);
                    break;
                case VERTICAL:
                    addView(R.layout.layout_vertical);
                    break;
                case LAYOUT_QUEUE_TABLET:
                    addView(R.layout.layout_queue_tablet);
                    break;
                case LAYOUT_USB_IMAGE:
                    addView(R.layout.layout_usb_image);
                    break;
                case LAYOUT_CAMERA:
                    addView(R.layout.layout_camera);
                    break;
                case LAYOUT_FULL_SCREEN_LANDSCAPE_DUAL_WEBVIEW:
                    addView(R.layout.layout_fullscreen_horizontal_dual_webview);
                    break;
                default:
                    break;
            }

            // The stored color has no leading "#", so "FF0000" becomes "#FF0000". A string that
            // Color.parseColor rejects leaves the background transparent (0) instead of failing
            // the build.
            ViewGroup bgGroup = (ViewGroup) activity.findViewById(R.id.bg);
            if (!panelSettings.getBgColor().isEmpty() && bgGroup != null) {
                try {
                    bgGroup.setBackgroundColor(Color.parseColor("#" + panelSettings.getBgColor()));
                } catch (Exception e) {
                    bgGroup.setBackgroundColor(0);
                }
            }

            // Rebuilds the image path under LOCAL_PROJECT_DIR from just the last folder name and
            // the file name of the stored URI. For example, "x/promo/bg.png" becomes
            // LOCAL_PROJECT_DIR/promo/bg.png. Any failure keeps the current background.
            if (!panelSettings.getBgImageUri().isEmpty()) {
                try {
                    bgGroup.setBackground(Drawable.createFromPath(ConfigManager.LOCAL_PROJECT_DIR + File.separator + new File(panelSettings.getBgImageUri()).getParentFile().getName() + File.separator + new File(panelSettings.getBgImageUri()).getName()));
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Log.w(TAG, "setContextView", e);
        }
    }

    /**
     * Creates the BaseLayout objects for the panel setPanelView inflated. Version-1 settings and
     * the default-layout mode use a fixed slot map for each layout id. Version 2 and above builds
     * one layout for each entry in the settings' layout list. Settings with a version below 1 and
     * no default-layout mode build nothing.
     */
    private void setPanelLayouts() {
        // Set before any builder runs, so content counts as playing even if a builder throws.
        // Later build() calls then do not rebuild.
        contentPlaying = true;
        // Layouts left in the old list are dropped here without stop(). removeAllViews is the
        // method that stops them.
        baseLayouts = new ArrayList<>();
        PanelSettings panelSettings = getLayoutSettings();
        final SharedPreferences settings = activity.getSharedPreferences("GoSignage", 0);
        final boolean useDefaultLayout = settings.getBoolean("useDefaultLayout", false);
        if (panelSettings.getVersion() == 1 || useDefaultLayout) {
            int currentLayout = Integer.parseInt(panelSettings.getLayoutID());
            // Same source choice as in setPanelView, so the layouts built here match the panel
            // skeleton that was inflated.
            int layout = (useDefaultLayout) ? Integer.parseInt(settings.getString("selectedLayout", "3")) : currentLayout;
            switch (layout) {
                case LAYOUT_FULL_SCREEN:
                    // Each builder gets the id of a container inside the inflated panel, plus a
                    // content id naming which playlist content that slot plays.
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image1Layout, "image1"));
                    break;
                case LAYOUT_FULL_SCREEN_VIDEO:
                    baseLayouts.add(UIManager.buildVideo(activity, R.id.image1Layout, "video1"));
                    break;
                case LAYOUT_FULL_SCREEN_LANDSCAPE_WEBVIEW:
                case LAYOUT_FULL_SCREEN_PORTRAIT_WEBVIEW:
                case LAYOUT_FULL_SCREEN_WEBVIEW:
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image1Layout, "webView1", null, 0));
                    break;
                case LAYOUT_2_IMAGE_QUEUE:
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image1Layout, "image1"));
                    baseLayouts.add(UIManager.buildQueueNumDisplay(activity, R.id.image2Layout, "QueueNum1"));
                    break;
                case LAYOUT_2_QUEUE_IMAGE:
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image1Layout, "image1"));
                    baseLayouts.add(UIManager.buildQueueNumDisplay(activity, R.id.image2Layout, "QueueNum1"));
                    break;
                case LAYOUT_2_VIDEO_WEBVIEW:
                    baseLayouts.add(UIManager.buildVideo(activity, R.id.image1Layout, "video1"));
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image2Layout, "webView1", null, 0));
                    break;
                case LAYOUT_2_IMAGE_WEBVIEW:
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image1Layout, "image1"));
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image2Layout, "webView1", null, 0));
                    break;
                case LAYOUT_3_IMAGE_WEBVIEW_VIDEO:
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image1Layout, "image1"));
                    baseLayouts.add(UIManager.buildVideo(activity, R.id.video1Layout, "video1"));
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image2Layout, "webView1", null, 0));
                    break;
                case LAYOUT_3_IMAGE_OVERLAY_VIDEO_TICKER:
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image1Layout, "image1"));
                    baseLayouts.add(UIManager.buildVideo(activity, R.id.image2Layout, "video1"));
                    baseLayouts.add(UIManager.buildMarquee(activity, R.id.marquee, "text1", (panelSettings.getFontColor())));
                    break;
                case LAYOUT_3_IMAGE_QUEUE_VIDEO:
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image1Layout, "image1"));
                    baseLayouts.add(UIManager.buildVideo(activity, R.id.video1Layout, "video1"));
                    baseLayouts.add(UIManager.buildQueueNumDisplay(activity, R.id.image2Layout, "QueueNum1"));
                    break;
                case LAYOUT_3_VIDEO_IMAGE_TEXT:
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image2Layout, "image1"));
                    baseLayouts.add(UIManager.buildVideo(activity, R.id.image1Layout, "video1"));
                    baseLayouts.add(UIManager.buildMarquee(activity, R.id.marquee, "text1", (panelSettings.getFontColor())));
                    break;
                case LAYOUT_3_WEBVIEW_IMAGE_TEXT:
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image1Layout, "webView1", null, 0));
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image2Layout, "image1"));
                    baseLayouts.add(UIManager.buildMarquee(activity, R.id.marquee, "text1", (panelSettings.getFontColor())));
                    break;
                case LAYOUT_4_WEBVIEW_IMAGE_VIDEO_TEXT:
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image1Layout, "webView1", null, 0));
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image2Layout, "image1"));
                    baseLayouts.add(UIManager.buildVideo(activity, R.id.image3Layout, "video1"));
                    baseLayouts.add(UIManager.buildMarquee(activity, R.id.marquee, "text1", (panelSettings.getFontColor())));
                    break;
                // Here the web view and the image showcase share image1Layout. The client topic is
                // subscribed with QoS 1 before the queue client is built.
                case LAYOUT_QUEUE_TV:
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image1Layout, "webView1", null, 0));
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image1Layout, "image1"));
                    MQTTManager.getShared().subscribeTopic("wo/gq/client", 1);
                    baseLayouts.add(UIManager.buildQueueClient(activity, R.id.image3Layout, "queueTV1"));
                    break;
                case LAYOUT_QUEUE_TABLET:
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image1Layout, "webView1", null, 0));
                    MQTTManager.getShared().subscribeTopic("wo/gq/client", 1);
                    baseLayouts.add(UIManager.buildQueueClient(activity, R.id.image1Layout, "queueTV1"));
                    break;
                case LAYOUT_QUEUECLIENT_V4:
                    // The client id comes from ANDROID_ID (see generateClientId). It is put into
                    // every command and data topic below, so this device only receives messages
                    // meant for itself.
                    String clientId = generateClientId();

                    String[] topics = {
                            "cmd/queue/" + clientId + "/reload-config",
                            "dt/queue/" + clientId + "/system-status",
                            "cmd/queue/" + clientId + "/show-print-finish",
                            "cmd/queue/" + clientId + "/show-print-failure",
                            "cmd/signage/" + clientId + "/re-sync",
                            "cmd/signage/" + clientId + "/delta-sync",
                            "cmd/signage/" + clientId + "/show-info",
                            "cmd/signage/" + clientId + "/change-time"
                    };
                    // The QoS array must have one entry per topic, eight here, and every topic
                    // uses QoS 1.
                    int[] qosArray = new int[8];
                    Arrays.fill(qosArray, 1);
                    MQTTManager.getShared().subscribeTopic(topics, qosArray);

                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image1Layout, "webView1", null, 0));
                    baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, R.id.image2Layout, "image1"));
                    CommonUtils.setQUEUECLIENTV4_TYPE("QUEUECLIENTV4");
                    RelativeLayout queueContainer = (RelativeLayout) activity.findViewById(R.id.image3Layout);

                    // The queue view needs its container's real height, and getMeasuredHeight is 0
                    // until layout has run. The listener therefore waits for the first global
                    // layout, removes itself so it fires once, and only then builds QueueV4.
                    queueContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (queueContainer.getViewTreeObserver().isAlive()) {
                                        // removeOnGlobalLayoutListener exists from API 16. Older
                                        // releases only have the deprecated
                                        // removeGlobalOnLayoutListener.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            queueContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        } else {
                                            queueContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        }
                                    }
                                    int height = queueContainer.getMeasuredHeight();
                                    PanelLayout panelLayout = new PanelLayout(String.valueOf(height));
                                    // Goes through getBaseLayouts() instead of the local field,
                                    // because by the time layout runs, removeAllViews may have set
                                    // the field to null.
                                    getBaseLayouts().add(UIManager.buildQueueV4(activity, R.id.image3Layout, panelLayout));
                                }
                            });
                    break;
                case LAYOUT_USB_IMAGE:
                    baseLayouts.add(UIManager.buildUsbImageDisplay(activity, R.id.image1Layout, null));
                    break;
                case LAYOUT_CAMERA:
                    baseLayouts.add(UIManager.buildCamera(activity, R.id.layout_camera_scanner));
                    break;
                case LAYOUT_FULL_SCREEN_LANDSCAPE_DUAL_WEBVIEW:
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image1Layout, "webView1", null, 0));
                    baseLayouts.add(UIManager.buildWebView(activity, R.id.image2Layout, "webView2", null, 1));
                    break;
                default:
                    break;
            }
        } else if (panelSettings.getVersion() >= 2) {
            ViewGroup bg = activity.findViewById(R.id.bg);
            List<PanelLayout> layoutList = panelSettings.getLayoutList();

            int webViewIndex = 0;
            // containers are numbered from 1
            int containerIndex = 1;
            for (PanelLayout panelLayout : layoutList) {
                Logger.d("getLayout:: " + panelLayout.getType());
                String contentId = panelLayout.getId();
                int containerId;
                // With a layout id above 100, a RelativeLayout is created for each entry, sized
                // and placed from the entry's width, height, left and top, and given the id
                // containerIndex (1, 2, 3 ...). Otherwise the entry uses the inflated panel's
                // child at that index, so child 0 is never a slot. With three children in bg, two
                // entries are placed and the third stops the loop.
                if (Integer.parseInt(panelSettings.getLayoutID()) > 100) {
                    RelativeLayout layout = new RelativeLayout(activity);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(panelLayout.getWidth(), panelLayout.getHeight());
                    layoutParams.setMargins(panelLayout.getLeft(), panelLayout.getTop(), 0, 0);
                    layout.setId(containerIndex);
                    bg.addView(layout, layoutParams);
                    containerId = layout.getId();
                } else {
                    if (bg.getChildCount() <= containerIndex) break; //Layout not support
                    containerId = bg.getChildAt(containerIndex).getId();
                }

                // Each entry has its own try, so one failing builder only loses its own slot.
                // containerIndex still advances, which keeps later entries matched to their
                // containers.
                try {
                    switch (panelLayout.getType()) {
                        case VIDEO:
                            baseLayouts.add(UIManager.buildVideo(activity, containerId, contentId, panelLayout));
                            break;
                        case IMAGE:
                            baseLayouts.add(UIManager.buildImageShowcase(activity, fineTuneStart, containerId, contentId, panelLayout));
                            break;
                        case SWIPEIMAGE:
                            baseLayouts.add(UIManager.buildSwipeSlideShow(activity, fineTuneStart, containerId, contentId, panelLayout));
                            break;
                        case TEXT:
                            baseLayouts.add(UIManager.buildMarquee(activity, containerId, contentId, panelLayout));
                            break;
                        case WEBPAGE:
                            Logger.d("BuildWEBPAGE");
                            baseLayouts.add(UIManager.buildWebView(activity, containerId, contentId, panelLayout, webViewIndex));
                            webViewIndex++;
                            break;

                        // Subscribes to the prefixed "queueDisplay/" topic. The callback publishes
                        // a called number to the broker while MQTT is connected, and otherwise
                        // shows the next number on the local display.
                        case QUEUE:
                            MQTTManager.getShared().subscribeTopic(MQTTManager.getTopicPrefix() + "queueDisplay/", 1);
                            baseLayouts.add(UIManager.buildQueueNumDisplay(activity, containerId, contentId, panelLayout, (callNum, topic, message) -> {
                                if (mqttConnected) {
                                    Log.d(TAG, "key " + message);
                                    Log.d(TAG, "topic : " + topic);
                                    MQTTManager.getShared().publishMessageToBroker(MQTTManager.getTopicPrefix() + topic, message);
                                } else {
                                    callNum.showNumber();
                                }
                            }));
                            break;

                        case DATETIME:
                            baseLayouts.add(UIManager.buildDateTimeDisplay(activity, containerId, panelLayout));
                            break;
                        case QUEUECLIENT:
                            MQTTManager.getShared().subscribeTopic("wo/gq/client", 1);
                            baseLayouts.add(UIManager.buildQueueClient(activity, containerId, contentId));
                            break;
                        case QUEUECLIENTV4:
                            // Same eight per-device topics as the version-1 QUEUECLIENT_V4 layout.
                            // Here the slot's height is taken from the layout entry instead of
                            // being measured.
                            String clientId = generateClientId();

                            String[] topics = {
                                    "cmd/queue/" + clientId + "/reload-config",
                                    "dt/queue/" + clientId + "/system-status",
                                    "cmd/queue/" + clientId + "/show-print-finish",
                                    "cmd/queue/" + clientId + "/show-print-failure",
                                    "cmd/signage/" + clientId + "/re-sync",
                                    "cmd/signage/" + clientId + "/delta-sync",
                                    "cmd/signage/" + clientId + "/show-info",
                                    "cmd/signage/" + clientId + "/change-time"
                            };
                            int[] qosArray = new int[8];
                            Arrays.fill(qosArray, 1);
                            MQTTManager.getShared().subscribeTopic(topics, qosArray);

                            Logger.d("panelLayout: " + new Gson().toJson(panelLayout));
                            baseLayouts.add(UIManager.buildQueueV4(activity, containerId, panelLayout));
                            break;
                        case USBIMAGE:
                            baseLayouts.add(UIManager.buildUsbImageDisplay(activity, containerId, panelLayout));
                            break;
                        case CAMERA:
                            baseLayouts.add(UIManager.buildCamera(activity, containerId));
                            break;
                        // The e-catalog's content is loaded straight from the config entry. It is
                        // not added to baseLayouts, so removeAllViews does not stop it and
                        // getObservers does not find it.
                        case ECAT:
                            ECatalogHelper.setContent(activity, PlaylistXmlParser.getLayout(ConfigManager.CONFIG_FULL_PATH, contentId, panelLayout.getType().name()));
                            new ECatalog(activity, containerId).build();
                            break;
                        default:
                            // Shows a placeholder in the slot. No layout is added to the list.
                            UIManager.buildUnsupportedLayout(activity, containerId, panelLayout);
                            break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "start layout exception", e);
                }
                containerIndex++;
            }

            // When the panel has a pickup number display or an image showcase, the download guard
            // is reopened and an empty message is published on the prefixed "queueDisplayStartUp/"
            // topic.
            if (getObservers(PickupNumberDisplay.class).size() > 0 || getObservers(ImageShowcase.class).size() > 0) {
                downloadAvailable = true;
                MQTTManager.getShared().publishMessageToBroker(MQTTManager.getTopicPrefix() + "queueDisplayStartUp/", "");
            }
            // Only the first QueueV4's type name is recorded. The loop breaks after one pass.
            if (getObservers(QueueV4.class).size() > 0) {
                for (QueueV4 queueV4 : getObservers(QueueV4.class)) {
                    CommonUtils.setQUEUECLIENTV4_TYPE(queueV4.getType().name());
                    break;
                }
            }
        }

        // Requests the current MQTT connection status after all layouts exist, so the
        // ConnectionStatus handler has layouts to update when the status arrives.
        MQTTManager.getShared().fetchConnectionStatus();
    }

    /**
     * Stops every built layout, drops the list and removes every child of the activity's content
     * root. That also detaches the main layout, including the error views and panel_container
     * found earlier.
     */
    public void removeAllViews() {
        contentPlaying = false;
        Debug.write(TAG, "stop content!");
        if (getBaseLayouts() != null) {
            for (BaseLayout baseLayout : getBaseLayouts()) {
                if (baseLayout == null) {
                    continue;
                }
                baseLayout.stop();
            }
        }
        baseLayouts = null;
        Debug.write(TAG, "stop all layouts!");
        ((ViewGroup) activity.findViewById(android.R.id.content)).removeAllViews();
        Debug.write(TAG, "stop clear all views!");
    }

    /**
     * After this, the sync callbacks and startSignageOnline return early because activity is null.
     * Every sound player is released and this object gets no more events.
     */
    public void destroy()
    {
        activity = null;
        SoundPlayerHelper.destroyAll();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Entry point for showing content. It hides any earlier error and runs a full sync with the
     * progress display, unless content is already playing.
     */
    public void build()
    {
        hideErrorView();
        if (!isContentPlaying()) {
            checkFileSync(false, true);
        }
    }

    /**
     * hasUpdate=true makes a successful sync restart the app through its launch intent instead of
     * just starting playback, and showProgress is passed to the sync manager. With no network,
     * local content starts only when nothing is playing. When the "online" preference is false, no
     * sync runs and local content plays in offline mode.
     */
    private void checkFileSync(boolean hasUpdate, boolean showProgress){
        if(isDownloading){
            return;
        }

        final boolean networkAvailable = Utils.isNetworkAvailable(activity);
        if(!networkAvailable){
            if(!isContentPlaying()){
                String message = activity.getResources().getString(R.string.sys_error_noNetwork);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                Debug.write(TAG, message);
                startSignage();
            }
            return;
        }

        final SharedPreferences settings = activity.getSharedPreferences("GoSignage", 0);
        final boolean online = settings.getBoolean("online", true);
        if(online){
            // Cleared again in every listener callback, so checkFileSync stays blocked until the
            // sync reports back.
            isDownloading = true;
            SyncFileManager syncFileManager = new SyncFileManager(activity);
            syncFileManager.setShowProgress(showProgress);
            syncFileManager.setOnSynchronizedListener(new SyncFileManager.OnSynchronizedListener(){
                @Override
                public void OnFail(Throwable e) {
                    if(activity == null){
                        return;
                    }
                    isDownloading = false;

                    File configFile = new File(ConfigManager.CONFIG_FULL_PATH);

                    // Even after a failed sync, playback falls back to the content already on disk
                    // when it exists and the config file is present and not empty. The error
                    // screen appears only when nothing can be played.
                    if(ContentUpdater.checkContentExist() && configFile.exists() && !Utils.checkFileIsNullOrEmpty(configFile)){
                        startSignageOnline();
                    }else{
                        // Turns the exception into an Error. A NullPointerException is explained
                        // by checking the download URL first, then the device info, playlist,
                        // preference and panel in that order. With a valid URL and a device that
                        // has no playlist, err becomes MissingPlayList.
                        Error err = null;
                        String errorMessage = e.getMessage();
                        if (e instanceof UnknownPlaylistException) {
                            err = Error.NoPlayListExist.INSTANCE;
                        }
                        if (e instanceof UnknownApiActionException) {
                            err = Error.CMSVersionOutOfDate.INSTANCE;
                        }
                        if (e instanceof NullPointerException) {
                            final Device deviceInfo = ConfigManager.getInstance().getDeviceInfo();
                            final String updateUrl = settings.getString("updateURL", "");
                            if (updateUrl.isEmpty() || updateUrl.equals("http://default.url")) {
                                err = Error.IncorrectDownloadURL.INSTANCE;
                            } else {
                                if(deviceInfo == null){
                                    err = Error.EmptyDeviceInfo.INSTANCE;
                                }else if(deviceInfo.getPlaylist() == null){
                                    err = Error.MissingPlayList.INSTANCE;
                                }else if(deviceInfo.getDevicePreference() == null){
                                    err = Error.MissingDevicePreference.INSTANCE;
                                }else if(deviceInfo.getPanel() == null){
                                    err = Error.MissingDevicePanel.INSTANCE;
                                }
                            }
                        }
                        if(err != null){
                            // Replaces the exception text with a localized message for each known
                            // code. An unknown code keeps the exception's own message.
                            switch (err.getCode()){
                                case "E1005":
                                    errorMessage = activity.getString(R.string.sys_error_unknownPlaylistName);
                                    break;

                                case "E1006":
                                    errorMessage = activity.getString(R.string.sys_error_actionNotFound);
                                    break;

                                case "E1007":
                                    errorMessage = activity.getString(R.string.sys_error_syncFile_download_url_empty);
                                    break;

                                case "E1008":
                                    errorMessage = activity.getString(R.string.sys_error_syncFile_device_info_empty);
                                    break;

                                case "E1009":
                                    errorMessage = activity.getString(R.string.sys_error_noPlaylistAvailable);
                                    break;

                                case "E1010":
                                    errorMessage = activity.getString(R.string.sys_error_noDevicePreferenceAvailable);
                                    break;

                                case "E1011":
                                    errorMessage = activity.getString(R.string.sys_error_noPanelAvailable);
                                    break;

                                default:
                                    break;
                            }
                            // Passing the Error lets the error icon open a dialog with its stack
                            // trace. The plain overload only shows the text.
                            setError(errorMessage, activity, err);
                        }else {
                            setError(errorMessage);
                        }
                    }
                }

                @Override
                public void OnCompletion(boolean serverHasFile) {
                    if(activity == null){
                        return;
                    }
                    isDownloading = false;
                    // Only sync runs that come from update events or the interval timer pass
                    // hasUpdate=true. After new files they relaunch the app by finishing the
                    // activity and starting its launch intent, so the relaunched activity builds
                    // with the new files.
                    if(hasUpdate){
                        Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                        activity.finish();
                        activity.startActivity(mStartActivity);
                    }else{
                        startSignageOnline();
                    }
                }

                @Override
                public void OnNoFileChange() {
                    if(activity == null){
                        return;
                    }
                    isDownloading = false;
                    startSignageOnline();
                }

                @Override
                public void OnRemoveUnused(String[] fileRemoveList) {
                    if(activity == null){
                        return;
                    }
                    isDownloading = false;
                    // The sync reports files it no longer needs. They are deleted before playback
                    // starts, and a null or empty list skips the delete.
                    if(fileRemoveList != null && fileRemoveList.length > 0){
                        Utils.removeFiles(fileRemoveList);
                    }
                    startSignageOnline();
                }

                @Override
                public void OnDeviceNotActive(Status status) {
                    if(activity == null){
                        return;
                    }
                    isDownloading = false;

                    SubmitLogManager.getInstance().init()
                            .setAction("unableToAccessServer")
                            .setDetail(status.name())
                            .start();

                    int strResId;
                    switch (status) {
                        case Pending:
                            strResId = R.string.sys_error_pending;
                            break;

                        case Rejected:
                            strResId = R.string.sys_error_reject;
                            break;

                        case Inactive:
                            strResId = R.string.sys_error_inactive;
                            break;

                        default:
                            strResId = R.string.sys_error_unregistered;
                    }

                    setError(strResId);
                }
            });
            syncFileManager.start();
        }else{
            // Offline mode hides the error text, shows the offline indicator and plays whatever is
            // stored locally.
            Toast.makeText(activity, R.string.sys_remind_play_offline_contents, Toast.LENGTH_SHORT).show();
            errorMessageTextView.setVisibility(View.GONE);
            offlineContentIndicator.setVisibility(View.VISIBLE);
            startSignage();
        }
    }

    /**
     * Called after a sync finishes or fails with usable content. With no content on disk it may
     * show a reminder on the UI thread, and otherwise it starts playback unless something is
     * already playing. Exceptions are only logged.
     */
    private void startSignageOnline() {
        if(activity == null){
            return;
        }
        try {
            if (!ContentUpdater.checkContentExist()) {
                activity.runOnUiThread(() -> setReminderWhenNoContent());
            } else {
                Debug.write(TAG, "files exist!");
                if (!isContentPlaying()) {
                    startSignage();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "start error : ", e);
        }
    }

    /**
     * When the "syncMultiplePanelsStartTime" preference is set and no countdown is running, a
     * DelayTask counts down from now and records the start time it reports in fineTuneStart before
     * building. Otherwise the build is posted to the UI thread at once. Both paths build on the UI
     * thread.
     */
    private void startSignage() {
        Debug.write(TAG, "No content is playing!");
        final SharedPreferences settings = activity.getSharedPreferences("GoSignage", 0);
        final boolean syncMultiplePanelsStartTime = settings.getBoolean("syncMultiplePanelsStartTime", false);

        if (!isCountDowning && syncMultiplePanelsStartTime) {
            isCountDowning = true;
            Debug.write(TAG, "delay");
            activity.runOnUiThread(() -> {
                DelayTask delayTask = new DelayTask(activity);
                delayTask.setOnCountdownFinish(startTime -> {
                    fineTuneStart = startTime;
                    isCountDowning = false;
                    buildContent();
                });
                delayTask.start(Calendar.getInstance());
            });
        } else {
            activity.runOnUiThread(() -> {
                Debug.write(TAG, "start play content");
                buildContent();
            });
        }
    }

    /**
     * setOrientation may request a rotation. When it does, the views are built only after the
     * rotation, unless sensor mode is on, in which case they are built here too.
     */
    private void buildContent() {
        setOrientation();
        if (!orientationChanged || useSensorDetectOrientation) { // otherwise the views are built by buildContentAfterOrientationChanged()
            buildContentViews();
        }
    }

    /**
     * Turns the resource configuration into "1" (landscape, also used for undefined) or "2"
     * (portrait) and flags a change only when a defined orientation differs from the settings. A
     * portrait device with settings "1" sets orientationChanged and requests SENSOR_LANDSCAPE.
     * Settings "3" or anything unknown requests FULL_SENSOR, and only "3" turns on sensor mode.
     */
    private void setOrientation() {
        orientationChanged = false;
        PanelSettings panelSettings = getLayoutSettings();
        Log.d(TAG, "resource orientation " + activity.getResources().getConfiguration().orientation);
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "1";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "2";
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                orientation = "1";
                break;
        }
        Log.d(TAG, "current orientation " + orientation);
        Log.d(TAG, "setting orientation " + panelSettings.getOrientation());
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_UNDEFINED) {
            if (!orientation.equals(panelSettings.getOrientation())) {
                orientationChanged = true;
            }
        }
        int requestedOrientation;
        switch (panelSettings.getOrientation()) {
            case "1":
                Log.d(TAG, "LANDSCAPE");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case "2":
                Log.d(TAG, "PORTRAIT");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            case "3":
                Log.d(TAG, "USER");
                useSensorDetectOrientation = true;
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                break;
            default:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                break;
        }

        activity.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Meant to be called by the hosting activity once the requested rotation has taken effect. It
     * builds only when setOrientation flagged a change or sensor mode is on, so a call with
     * neither flag set does nothing.
     */
    public void buildContentAfterOrientationChanged() {
        if (orientationChanged || useSensorDetectOrientation) {
            buildContentViews();
        }
    }

    /**
     * Hides the startup progress bar and builds the panel, logging any exception. The system bars
     * are hidden and "startPlayContent" is logged even when building failed.
     */
    private void buildContentViews() {
        try {
            progressBarStartUp.setVisibility(View.GONE);
            setPanelView();
            setPanelLayouts();
        } catch (Exception e) {
            Log.w(TAG, "playContent error", e);
        }
        Utils.setCombinedBarVisibility(false);
        SubmitLogManager.getInstance().init().setAction("startPlayContent").start();
    }

    /**
     * Does its work through runOnUiThread, so sync callbacks on other threads can call it. It
     * hides the progress bar and the offline indicator and shows the message.
     */
    public void setError(final String message) {
        activity.runOnUiThread(() -> {
            progressBarStartUp.setVisibility(View.GONE);
            errorMessage.setVisibility(View.VISIBLE);
            offlineContentIndicator.setVisibility(View.GONE);
            errorMessageTextView.setText(message);
        });
    }

    /**
     * Same display as the plain overload. In addition, tapping the error icon shows the Error's
     * exception stack trace in a dialog, and nothing happens when the Error carries no exception.
     */
    public void setError(final String message, Context context, Error error) {
        activity.runOnUiThread(() -> {
            progressBarStartUp.setVisibility(View.GONE);
            errorMessage.setVisibility(View.VISIBLE);
            offlineContentIndicator.setVisibility(View.GONE);
            errorMessageTextView.setText(message);
            errorMessageIcon.setOnClickListener(v -> {
                try {
                    Exception exception = error.getException();
                    if (exception == null) {
                        return;
                    }
                    StringWriter errors = new StringWriter();
                    exception.printStackTrace(new PrintWriter(errors));

                    new AlertDialog.Builder(context).setMessage(errors.toString()).create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        });
    }

    private void setError(final int resId) {
        setError(activity.getString(resId));
    }

    /**
     * Shows a reminder only in online mode and only when no server URL is set. Otherwise it
     * returns without showing any message.
     */
    private void setReminderWhenNoContent() {
        final SharedPreferences settings = activity.getSharedPreferences("GoSignage", 0);
        final boolean online = settings.getBoolean("online", true);
        if (!online) {
            return;
        }
        if(ConfigManager.getInstance().isServerUrlNotSet()){
            setError(R.string.sys_remind_please_set_the_download_url);
        }
    }

    private void buildErrorView() {
        errorMessage = (ViewGroup) activity.findViewById(R.id.error_msg);
        errorMessageTextView = (TextView) activity.findViewById(R.id.textView_error_msg);
        offlineContentIndicator = activity.findViewById(R.id.offline_content_indicator);
        errorMessageIcon = activity.findViewById(R.id.imageview_main_error_icon);
    }

    private void hideErrorView()
    {
        errorMessage.setVisibility(View.GONE);
        offlineContentIndicator.setVisibility(View.GONE);
    }

    /**
     * Inflates the resource and attaches it as a new child of panel_container. Calling it twice
     * stacks two panels.
     */
    private void addView(final int resId)
    {
        ViewGroup panelContainer = (ViewGroup) activity.findViewById(R.id.panel_container);
        activity.getLayoutInflater().inflate(resId, panelContainer);
    }

    /**
     * Shows a "Rule Apply..." label in the bottom-right corner of bg only while layout info is on
     * and a requested download is running. Otherwise it hides the label. Each call that shows the
     * label creates and adds a new TextView.
     */
    private void toggleDownloadInfo() {
        try{
            if(Debug.isShowLayoutInfo() && !downloadAvailable){
                downloadFileViewGroup = (ViewGroup) activity.findViewById(R.id.bg);
                downloadFileTextView = new TextView(activity);
                downloadFileTextView.setText("Rule Apply...");
                downloadFileTextView.setTextSize(20);
                downloadFileTextView.setBackgroundColor(0x88333333);
                downloadFileTextView.setTextColor(Color.WHITE);
                downloadFileTextView.setVisibility(View.VISIBLE);
                if(downloadFileViewGroup != null && downloadFileTextView != null){
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    downloadFileViewGroup.addView(downloadFileTextView, layoutParams);
                }
            }else{
                if(downloadFileTextView != null){
                    downloadFileTextView.setVisibility(View.INVISIBLE);
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Downloads single files on request. The request is logged and published. If no request
     * download is running, downloadAvailable is taken, the files are matched against the full
     * content list, downloaded, and passed through a PostSyncTask. If a download is already
     * running, an "aborted" status is published instead.
     */
    private void downloadStickerImage(ArrayList<String> arrayList){
        SubmitLogManager.getInstance().init()
                .setAction("mqttDownloadRequest")
                .setDetail(Arrays.toString(arrayList.toArray(new String[arrayList.size()])))
                .start();
        publishStatus("mqttDownloadRequest", Arrays.toString(arrayList.toArray(new String[arrayList.size()])));
        if(downloadAvailable){
            downloadAvailable = false;
            // downloadAvailable is already false at this point, so this status reports
            // "available": false.
            publishStatus("mqttDownloadStart");
            SubmitLogManager.getInstance().init()
                    .setAction("mqttDownloadStart")
                    .start();
            ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
            ContentUpdater contentUpdater = new ContentUpdater(activity);
            ArrayList<String> checkDuplicateArr = new ArrayList<>();
            String[] fullList = contentUpdater.getFullList();
            // Matches by file name only. A request ending in promo/a.png matches every full-list
            // entry named a.png, and each match not seen before (by URI path) adds a task saving
            // to the subfolder "/promo". A second entry with the same path is skipped.
            for(String orderUrl: arrayList){
                File order = new File(orderUrl);
                for(String downloadUrl : fullList){
                    File file = new File(downloadUrl);
                    if(file.getName().equals(order.getName()) && !checkDuplicateArr.contains(Uri.parse(downloadUrl).getPath())){
                        downloadTasks.add(new DownloadTask(orderUrl, File.separator + order.getParentFile().getName()));
                        checkDuplicateArr.add(Uri.parse(downloadUrl).getPath());
                    }
                }
            }
            if(downloadTasks.size() > 0){
                toggleDownloadInfo();
                SyncFileManager syncFileManager = new SyncFileManager(activity);
                // The post-sync step gets the matched full-list paths, not the requested URLs.
                syncFileManager.setDownloadList(checkDuplicateArr.toArray(new String[checkDuplicateArr.size()]));
                SyncFileManager.PostSyncTask postManagerResponse = syncFileManager.new PostSyncTask();
                // Runs once the downloads end. Success reopens the guard, hides the label,
                // restarts every image showcase registered with PlaybackManager so it picks up the
                // new files, and reports completion. Failure or cancel only removes the label and
                // reopens the guard.
                postManagerResponse.setResponseListener(new ResponseListener(){
                    @Override
                    public void responseSuccessfully(){
                        downloadAvailable = true;
                        toggleDownloadInfo();
                        for(PlaybackController valueObject : PlaybackManager.getInstance().getPlaybackControllers().values()){
                            if(valueObject.getMediaObject() instanceof ImageShowcase){
                                valueObject.getMediaObject().restart();
                            }
                        }
                        if(downloadFileViewGroup != null && downloadFileTextView != null){
                            downloadFileViewGroup.removeView(downloadFileTextView);
                        }
                        SubmitLogManager.getInstance().init()
                                .setAction("mqttDownloadComplete")
                                .setDetail(Arrays.toString(checkDuplicateArr.toArray(new String[checkDuplicateArr.size()])))
                                .start();
                        publishStatus("mqttDownloadComplete", Arrays.toString(checkDuplicateArr.toArray(new String[checkDuplicateArr.size()])));
                    }

                    @Override
                    public void responseFailed(Throwable e){
                        if(downloadFileViewGroup != null && downloadFileTextView != null){
                            downloadFileViewGroup.removeView(downloadFileTextView);
                        }
                        downloadAvailable = true;
                    }

                    @Override
                    public void onCancelled(){
                        if(downloadFileViewGroup != null && downloadFileTextView != null){
                            downloadFileViewGroup.removeView(downloadFileTextView);
                        }
                        downloadAvailable = true;
                    }
                });

                SimultaneousDownloadManager manager = new SimultaneousDownloadManager(activity.getApplicationContext());
                manager.setDownloadTasks(downloadTasks.toArray(new DownloadTask[downloadTasks.size()]));
                manager.setShowProgress(false);
                manager.setDownloadSubPath(ConfigManager.LOCAL_SIGNAGE_ROOT_FOLDER);
                // All three download outcomes run the post-sync task, so the guard is always
                // released from PostSyncTask's callbacks. Failure and abort are also logged and
                // published.
                manager.setResponseListener(new ResponseListener(){
                    @Override
                    public void responseSuccessfully(){
                        postManagerResponse.execute();
                    }

                    @Override
                    public void responseFailed(Throwable e){
                        postManagerResponse.execute();
                        SubmitLogManager.getInstance().init()
                                .setAction("mqttDownloadFailed")
                                .start();
                        publishStatus("mqttDownloadFailed");
                    }

                    @Override
                    public void onCancelled(){
                        postManagerResponse.execute();
                        SubmitLogManager.getInstance().init()
                                .setAction("mqttDownloadAborted")
                                .start();
                        publishStatus("mqttDownloadAborted");
                    }
                });
                // Reports each file that fails with its URL. Finish and progress events are
                // ignored.
                manager.setDownloadProgressListener(new DownloadFileTask.DownloadProgressListener(){
                    @Override
                    public void OnFail(int status, String urlString){
                        SubmitLogManager.getInstance().init()
                                .setAction("mqttDownloadFailed")
                                .setDetail(urlString)
                                .start();
                        publishStatus("mqttDownloadFailed", urlString);
                    }

                    @Override
                    public void OnFinish(int resultCode){
                    }

                    @Override
                    public void OnProgress(int detectedLength, int downloadedLength){
                    }
                });
                if(manager.init()){
                    manager.start();
                }
            }else{
                // No requested name matched the content list. The guard is released at once and
                // the request is reported as aborted.
                downloadAvailable = true;
                SubmitLogManager.getInstance().init()
                        .setAction("mqttDownloadAborted")
                        .setDetail("No file need to download.")
                        .start();
                publishStatus("mqttDownloadAborted", "No file need to download.");
            }
        }else{
            SubmitLogManager.getInstance().init()
                    .setAction("mqttDownloadAborted")
                    .setDetail("Previous download not finish.")
                    .start();
            publishStatus("mqttDownloadAborted", "Previous download not finish.");
        }
    }

    private void publishStatus(String action){
        publishStatus(action, "");
    }

    /**
     * Publishes a JSON object with the device IP, action, detail and the current downloadAvailable
     * value to the prefixed "shopManage/" topic. A JSON error is only printed.
     */
    private void publishStatus(String action, String detail){
        Bundle data = new Bundle();
        data.putString("topic", MQTTManager.getTopicPrefix() + "shopManage/");
        try{
            JSONObject msg = new JSONObject();
            msg.put("ip", Utils.getLocalIpAddress());
            msg.put("action", action);
            msg.put("detail", detail);
            msg.put("available", downloadAvailable);
            data.putString("message", msg.toString());
            Log.d(TAG, "message " + msg.toString());
            MQTTManager.getShared().publishMessageToBroker(MQTTManager.getTopicPrefix() + "shopManage/", msg.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the connected state first and then the system role, both under this device's id.
     */
    public void uploadDeviceStatus(String androidId) {
        informConnected(androidId);
        uploadSystemRole(androidId);
    }

    /**
     * Publishes the same Connected payload under both the queue and the signage topic trees, so
     * listeners on either tree see this device.
     */
    public void informConnected(String androidId) {
        MQTTMessage queueInformConnected = new MQTTMessage("dt/queue/" + androidId + "/connected", MQTTConnection.Connected.getValue());
        MQTTManager.getShared().publishMessageToBroker(queueInformConnected.getTopic(), queueInformConnected.getPayload());
        MQTTMessage signageInformConnected = new MQTTMessage("dt/signage/" + androidId + "/connected", MQTTConnection.Connected.getValue());
        MQTTManager.getShared().publishMessageToBroker(signageInformConnected.getTopic(), signageInformConnected.getPayload());
    }

    /**
     * Reads the battery state last stored by the battery receiver and publishes charging as "1" or
     * "0" and the level as a decimal string, four messages in all, on the queue and signage
     * topics.
     */
    public void uploadBatteryStatus(String androidId) {
        final BatteryStatus batteryStatus = BatteryChangeReceiver.batteryStatus;
        final String charging = batteryStatus.getState().isCharging() ? "1" : "0";

        MQTTMessage queueStatus = new MQTTMessage("dt/queue/" + androidId + "/charging", charging);
        MQTTManager.getShared().publishMessageToBroker(queueStatus.getTopic(), queueStatus.getPayload());

        queueStatus = new MQTTMessage("dt/queue/" + androidId + "/battery", String.valueOf(batteryStatus.getLevel()));
        MQTTManager.getShared().publishMessageToBroker(queueStatus.getTopic(), queueStatus.getPayload());

        MQTTMessage signageStatus = new MQTTMessage("dt/signage/" + androidId + "/charging", charging);
        MQTTManager.getShared().publishMessageToBroker(signageStatus.getTopic(), signageStatus.getPayload());

        signageStatus = new MQTTMessage("dt/signage/" + androidId + "/battery", String.valueOf(batteryStatus.getLevel()));
        MQTTManager.getShared().publishMessageToBroker(signageStatus.getTopic(), signageStatus.getPayload());
    }

    /**
     * Published on the queue topic tree only, with the fixed mode "1".
     */
    public void uploadSystemRole(String androidId) {
        MQTTMessage queueStatus = new MQTTMessage("dt/queue/" + androidId + "/mode", "1");
        MQTTManager.getShared().publishMessageToBroker(queueStatus.getTopic(), queueStatus.getPayload());
    }

    /**
     * Uses ANDROID_ID upper-cased in the default locale. An id longer than
     * MQTTService.MAX_MQTT_CLIENTID_LENGTH keeps only its first that many characters, and a
     * shorter id is returned unchanged.
     */
    public String generateClientId() {
        String clientId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase(Locale.getDefault());
        if (clientId.length() > MQTTService.MAX_MQTT_CLIENTID_LENGTH) {
            clientId = clientId.substring(0, MQTTService.MAX_MQTT_CLIENTID_LENGTH);
        }
        return clientId;
    }


    /**
     * Records the connection state. On connect, and when any QueueV4 exists, it posts one
     * UploadDeviceStatus event, which the handler further down turns into uploadDeviceStatus. Only
     * the first queue client gets the connection and overlay update, because each loop breaks
     * after one pass.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.ConnectionStatus event) {
        mqttConnected = event.isConnected();
        if (mqttConnected) {
            for (QueueV4 queueClient : getObservers(QueueV4.class)) {
                EventBus.getDefault().post(new MQTTManager.QueueV4Event.UploadDeviceStatus(generateClientId()));
                break;
            }
        }

        for (QueueClient queueClient : getObservers(QueueClient.class)) {
            queueClient.toggleServerConnectionStatus(event.isConnected());
            queueClient.toggleOverlayDisplay();
            break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.PrintCallback event) {
        // Every queue client stops its print timeout with the reported result and messages.
        for (QueueClient queueClient : getObservers(QueueClient.class)) {
            queueClient.stopPrintTimeoutTimer(event.isSucceeded(), event.getPrintMessages());
        }
    }

    /**
     * Applies the status map to every queue client. service 0 shows the service-disabled view,
     * break 1 shows break time, a null sufficient calls the no-argument toggle, and quota 1 marks
     * the quota as exceeded and shows its dialog. The casts expect Integer values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.SystemStatusHasChanged event) {
        for (QueueClient queueClient : getObservers(QueueClient.class)) {
            if (event.getStatus().containsKey("service")) queueClient.toggleServiceDisabledDisplay(((int) event.getStatus().get("service") == 0));
            if (event.getStatus().containsKey("break")) queueClient.toggleBreakTimeDisplay(((int) event.getStatus().get("break") == 1));
            if (event.getStatus().containsKey("sufficient")) {
                if (event.getStatus().get("sufficient") == null) queueClient.toggleSufficientTableMode();
                else queueClient.toggleSufficientTableMode((int) event.getStatus().get("sufficient") == 1);
            }
            queueClient.toggleOverlayDisplay();

            if (event.getStatus().containsKey("quota")) {
                queueClient.setQueuingQuotaExceed((int) event.getStatus().get("quota") == 1);
                queueClient.toggleExceedQuotaDialog();
            }
        }
    }

    /**
     * Flips the global layout-info flag and passes the new value to every built layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UIEvent.ShowInfo event) {
        Log.i(TAG, "onMessageEvent: Show Info");
        Debug.setShowLayoutInfo(!Debug.isShowLayoutInfo());
        for (BaseLayout baseLayout : getBaseLayouts()) {
            if (baseLayout != null) baseLayout.setShowInfo(Debug.isShowLayoutInfo());
        }
    }

    /**
     * Deletes the stored revision file before running a full sync with hasUpdate=true, so
     * completion relaunches the app.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UIEvent.SyncAllFiles event) {
        File revision = new File(ConfigManager.REVISION_FULL_PATH);
        if (revision.exists()) {
            revision.delete();
        }
        checkFileSync(true, true);
    }

    /**
     * Same sync and relaunch as SyncAllFiles, but keeps the revision file.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UIEvent.UpdateMenu event) {
        checkFileSync(true, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UIEvent.UpdateApp event)
    {
        UIManager.checkApplicationUpdate(activity, true);
    }

    /**
     * Every pickup display gets the new number list. An empty call number shows the display's
     * default number instead of a specific one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UIEvent.DisplayQueue event) {
        for (PickupNumberDisplay pickupNumberDisplay : getObservers(PickupNumberDisplay.class)) {
            pickupNumberDisplay.setNumberList(event.getNumberList());
            if (!event.getCallNumber().isEmpty()) {
                pickupNumberDisplay.showNumber(event.getCallNumber());
            } else {
                pickupNumberDisplay.showNumber();
            }
        }
    }

    /**
     * Reopens the request download guard and announces the display again on the startup topic, as
     * setPanelLayouts does after building.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UIEvent.SyncRule event) {
        downloadAvailable = true;
        MQTTManager.getShared().publishMessageToBroker(MQTTManager.getTopicPrefix() + "queueDisplayStartUp/", "");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UIEvent.DownloadStickerImage downloadStickerImage){
        downloadStickerImage(downloadStickerImage.getFileList());
    }

    /**
     * Interval sync runs only when no countdown or sync is in progress. It passes hasUpdate=true
     * without progress, so new files trigger a relaunch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UIEvent.CheckFileSyncInterval event) {
        if (!isCountDowning && !isDownloading) {
            SubmitLogManager.getInstance().init()
                    .setAction("intervalUpdate")
                    .start();
            checkFileSync(true, false);
        }
    }


    /**
     * Reached through the event posted from the connection handler, with the device's client id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.QueueV4Event.UploadDeviceStatus event) {
        uploadDeviceStatus(event.getAndroidId());
    }

    /**
     * Runs on the posting thread. This connection event also feeds the mqttConnected flag that the
     * queue number display callback reads.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(PaperCupPhone.Event.ConnectionStatus event) {
        this.mqttConnected = event.isConnected();
    }

    /**
     * Publishes the event's actionId as the payload on the event's own topic.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MQTTManager.QueueV4Event.ReceiveMessage event) {
        MQTTManager.getShared().publishMessageToBroker(event.getTopic(), event.getActionId());
    }

    /**
     * Forwards the printing message unchanged as a ClientInteractor PrintingResult event, on the
     * posting thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MQTTManager.QueueV4Event.PrintingMessage event) {
        EventBus.getDefault().post(new ClientInteractor.MQTTEvent.PrintingResult(event.getMessage()));
    }

    /**
     * Forwards the status message unchanged as a ClientInteractor StatusChange event, on the
     * posting thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MQTTManager.QueueV4Event.SystemStatusChanged event) {
        EventBus.getDefault().post(new ClientInteractor.MQTTEvent.StatusChange(event.getMessage()));
    }



}
