/*
 * Shows the given URL in a full-size WebView and exposes a JavaScript bridge named signageHandler.
 * Through the bridge the page can reload itself, expand its parent container to fill the screen or
 * shrink it back, and drive queue sounds through a keyed SoundPlayerHelper. Bridge calls arrive
 * off the UI thread, so layout and reload work is posted as RELOAD, ENLARGE or RESTORE messages to
 * a main-looper handler. setParent() records the container's original size before init() attaches
 * and loads the page, and RESTORE writes that size back. Playing a sound posts SoundPause on
 * EventBus and a finished sound posts SoundRestart, which VideoPlayer uses to mute and unmute
 * around announcements; stop() tears the WebView down.
 */
package com.fenletor.layout.webpage;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.fenletor.common.VideoSoundControlEvent;
import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.sound.Sound;
import com.fenletor.sound.SoundPlayerHelper;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class WebPageViewer extends BaseLayout {

    private static final String TAG = WebPageViewer.class.getSimpleName();

    private WebView view;
    private String url;
    /**
     * Width and height copied from the parent's layout params in setParent(); they may be pixel
     * sizes or constants such as MATCH_PARENT, and RESTORE reapplies them as they were.
     */
    private int oriWidth;
    private int oriHeight;
    private Handler uiHandler;
    private static final int RELOAD = 1;
    private static final int ENLARGE = 2;
    private static final int RESTORE = 3;

    private SoundPlayerHelper soundPlayerHelper;
    private SoundPlayerHelper.SoundProgressListener progressListener;

    /**
     * Name under which the bridge object is visible to page script; stop() removes the interface
     * by the same name.
     */
    protected static final String SIGNAGE_JAVASCRIPT_INTERFACE_NAME = "signageHandler";

    public WebPageViewer(Context context, LayoutType layoutType, String url, String soundPlayerKey) {
        super(context, layoutType);
        this.url = url;
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case RELOAD:
                        // view is null once stop() has destroyed it, so a delayed reload queued
                        // before stop does nothing.
                        if (getContext() == null) break;
                        if (view == null) break;
                        view.reload();
                        break;
                    case ENLARGE:
                        if (getParent() == null) break;
                        // The parent is resized, not the WebView; the WebView already matches its
                        // parent and follows it.
                        getParent().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        getParent().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        getParent().requestLayout();
                        break;
                    case RESTORE:
                        if (getParent() == null) break;
                        getParent().getLayoutParams().width = oriWidth;
                        getParent().getLayoutParams().height = oriHeight;
                        getParent().requestLayout();
                        break;
                }
            }
        };
        soundPlayerHelper = SoundPlayerHelper.getInstance(soundPlayerKey);
    }

    @Override
    public void setParent(ViewGroup parent) {
        super.setParent(parent);
        // Captured before init() resizes anything, so these are the original values that RESTORE
        // returns to; the parent must already have layout params.
        oriWidth = parent.getLayoutParams().width;
        oriHeight = parent.getLayoutParams().height;
    }

    @Override
    public boolean init() {
        view = new WebView(getContext());

        SignageJS signageJS = new SignageJS(WebPageViewer.this, soundPlayerHelper);

        //webview settings
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        settings.setAppCachePath(getContext().getApplicationContext().getCacheDir().getAbsolutePath());
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        // LOAD_NO_CACHE makes every load, reloads included, go to the network instead of the HTTP
        // cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setAllowFileAccessFromFileURLs(true);

        view.setVerticalScrollBarEnabled(false);
        // Long presses are consumed so no text selection or context menu appears.
        view.setOnLongClickListener(view -> true);
        view.setLongClickable(false);
        view.setTag("webview");
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        view.addJavascriptInterface(signageJS, WebPageViewer.SIGNAGE_JAVASCRIPT_INTERFACE_NAME);

        view.setWebChromeClient(new WebChromeClient());
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, String.format("%1$d %2$s %3$s", errorCode, description, failingUrl));
                // Only these four error codes schedule a reload: 5 s for a bad URL or connect
                // failure, 2 s for a timeout and 15 s for a host lookup failure. Any other error
                // leaves the page as it is.
                switch (errorCode) {
                    case WebViewClient.ERROR_BAD_URL:
                        postDelayedReload(5 * 1000);
                        break;
                    case WebViewClient.ERROR_CONNECT:
                        postDelayedReload(5 * 1000);
                        break;
                    case WebViewClient.ERROR_TIMEOUT:
                        postDelayedReload(2 * 1000);
                        break;
                    case WebViewClient.ERROR_HOST_LOOKUP:
                        postDelayedReload(15 * 1000);
                        break;
                }
            }
        });

        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        // Needs the parent set by setParent(); the page is loaded only after the view is attached.
        getParent().addView(view);
        getParent().requestLayout();

        view.loadUrl(this.url);

        return super.init();
    }

    @Override
    public void start() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void stop() {
        super.stop();
        EventBus.getDefault().unregister(this);
        if (view != null) {
            // An empty page is loaded first so scripts and media stop before storage is wiped;
            // deleteAllData() clears Web Storage for every origin in the app, not only this page.
            view.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            WebStorage.getInstance().deleteAllData();
            view.removeAllViews();
            // Detached from the parent before destroy(), as a WebView must be out of the view
            // hierarchy when it is destroyed.
            getParent().removeView(view);
            view.clearHistory();
            view.clearCache(true);
            view.removeJavascriptInterface(SIGNAGE_JAVASCRIPT_INTERFACE_NAME);
            view.stopLoading();
            view.destroy();
            view = null;
        }
        view = null;
        // Removes only the listener stored by the latest initSound() call.
        soundPlayerHelper.removeProgressListener(progressListener);
    }

    /**
     * Queues a RELOAD after the given delay; the handler checks again that the view still exists
     * when the message fires.
     */
    private void postDelayedReload(long delayMillis) {
        uiHandler.sendMessageDelayed(Message.obtain(uiHandler, RELOAD), delayMillis);
        Log.d(TAG, String.format("Reload %1$s after %2$dms", view.getUrl(), delayMillis));
    }

    /**
     * reload, enlarge and restore are called from the bridge thread, so they only post messages
     * and leave the view work to uiHandler on the main thread.
     */
    private void reload() {
        uiHandler.sendMessage(Message.obtain(uiHandler, RELOAD));
    }

    private void enlarge() {
        uiHandler.sendMessage(Message.obtain(uiHandler, ENLARGE));
    }

    private void restore() {
        uiHandler.sendMessage(Message.obtain(uiHandler, RESTORE));
    }

    /**
     * Parses the page's JSON sound config; a missing or empty soundList keeps whatever list the
     * helper already has, while the interruptable flag is always overwritten. The helper is then
     * initialised, and a listener is added that runs startCallback and endCallback as page script
     * when a sound starts and when it finishes.
     */
    private void initSound(String jsonConfig, String startCallback, String endCallback) {
        Log.i(TAG, "initSound: " + jsonConfig);
        QueueDisplaySoundConfig config = new Gson().fromJson(jsonConfig, QueueDisplaySoundConfig.class);
        if (config.getSoundList() != null && config.getSoundList().size() > 0) {
            soundPlayerHelper.setSoundList(config.getSoundList());
        }
        soundPlayerHelper.setQueueInterruptable(config.getQueueInterruptable());

        soundPlayerHelper.init(getContext());
        progressListener = new SoundPlayerHelper.SoundProgressListener() {
            @Override
            public void onStart() {
                // getContext() must be an Activity for the cast. The script runs on the UI thread,
                // through evaluateJavascript from API 19 and loadUrl before it, and is skipped
                // once stop() has cleared view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((Activity) getContext()).runOnUiThread(() -> {
                        if (view != null) view.evaluateJavascript(startCallback, null);
                    });
                } else {
                    ((Activity) getContext()).runOnUiThread(() -> {
                        if (view != null) view.loadUrl(startCallback);
                    });
                }

            }

            @Override
            public void onDone() {
                // SoundRestart is posted before the end callback, so a subscribed video gets its
                // volume back as soon as the sound is done.
                EventBus.getDefault().post(VideoSoundControlEvent.SoundRestart.INSTANCE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((Activity) getContext()).runOnUiThread(() -> {
                        if (view != null) view.evaluateJavascript(endCallback, null);
                    });
                } else {
                    ((Activity) getContext()).runOnUiThread(() -> {
                        if (view != null) view.loadUrl(endCallback);
                    });
                }
            }
        };
        soundPlayerHelper.addProgressListener(progressListener);
    }

    static final class SignageJS {
        private WebPageViewer mView;
        private SoundPlayerHelper soundPlayerHelper;

        SignageJS(WebPageViewer viewer, SoundPlayerHelper soundPlayerHelper) {
            mView = viewer;
            this.soundPlayerHelper = soundPlayerHelper;
        }

        @JavascriptInterface
        public void reload() {
            mView.reload();
        }

        @JavascriptInterface
        public void enlarge() {
            mView.enlarge();
        }

        @JavascriptInterface
        public void restore() {
            mView.restore();
        }

        @JavascriptInterface
        public void initSound(String jsonConfig, String startCallback, String endCallback) {
            mView.initSound(jsonConfig, startCallback, endCallback);
        }

        @JavascriptInterface
        public void playSpeech(String jsonSpeech) {
            // Gson fills Sound from the page's JSON by matching field names.
            Sound sound = new Gson().fromJson(jsonSpeech, Sound.class);
            soundPlayerHelper.playSpeech(sound);
        }

        @JavascriptInterface
        public void playSound(String location, String counter) {
            // Video is muted before the sound starts; null and empty arguments become empty
            // strings so the helper always receives non-null values.
            EventBus.getDefault().post(VideoSoundControlEvent.SoundPause.INSTANCE);
            if (location == null || TextUtils.isEmpty(location)) {
                location = "";
            }
            if (counter == null || TextUtils.isEmpty(counter)) {
                counter = "";
            }
            Log.d(TAG, "number " + location + " " + this.hashCode());
            Log.d(TAG, "counter " + counter + " " + this.hashCode());
            soundPlayerHelper.playSound(location, counter);
        }

        @JavascriptInterface
        public void playConfigSound(String... sounds) {
            // Page script can pass any number of string arguments; they are handed on unchanged as
            // one array.
            Log.d(TAG, "playSound: params " + sounds.length + " " + hashCode());
            Log.d(TAG, "playSound: params " + Arrays.toString(sounds) + " " + hashCode());
            soundPlayerHelper.playConfigSound(sounds);
        }

        /**
         * These overloads let the page call playSound with zero, one or two arguments; each fills
         * the missing ones with empty strings and ends in the two-argument form.
         */
        @JavascriptInterface
        public void playSound(String number) {
            playSound(number, "");
        }

        @JavascriptInterface
        public void playSound() {
            playSound("", "");
        }

    }
}
