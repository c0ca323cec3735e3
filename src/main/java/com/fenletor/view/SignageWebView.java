/*
 * A WebView for signage pages that is set up at construction with JavaScript, file and content
 * access, no caching, software rendering and long-press suppressed. Some load errors schedule a
 * delayed reload through a Handler. Each new schedule cancels the pending one, so at most one
 * reload is queued, and stop() cancels it too. Page script reaches native code through the nested
 * bridge object registered as "signageHandler". The bridge can reload the page, make the parent
 * container fill its own parent and later restore its size, and drive speech and sound playback.
 * The Context passed in must be an Activity, because UI work is posted with runOnUiThread after a
 * cast.
 */
package com.fenletor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenletor.common.StoppableRunnable;
import com.fenletor.sound.Sound;
import com.fenletor.sound.SoundPlayerHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class SignageWebView extends WebView {

    private static final String  TAG = SignageWebView.class.getSimpleName();
    private Handler              reloadHandler;
    private StoppableRunnable    reloadRunnable;
	private Context              mContext;
    int                          oldWidth,oldHeight;

	public SignageWebView (Context context) {
        super(context);
        init(context);
    }

    public SignageWebView (Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context);
    }

    public SignageWebView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    @SuppressWarnings("deprecation")
	private void init(Context context) {
    	this.mContext = context;

		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowContentAccess(true);
		// setPluginState is applied only on API level 18 and lower.
		if(Build.VERSION.SDK_INT <= 18)
			settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccess(true);
		settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setAllowFileAccessFromFileURLs(true);

		this.setVerticalScrollBarEnabled(false);
		// Returning true consumes the long-press, so no default long-click handling runs on the
		// page.
		this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
        this.setLongClickable(false);
        this.setTag("webview");
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// The bridge appears to page script as window.signageHandler, and only its
		// @JavascriptInterface methods can be called from script.
		this.addJavascriptInterface(new SignageJS(mContext, this), "signageHandler");

		this.setWebChromeClient(new WebChromeClient());
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, String.format("%1$d %2$s %3$s", errorCode, description, failingUrl));

                // The retry delay depends on the error class: a host lookup failure waits 15000
                // ms, a bad URL or connect failure waits 5000 ms and a timeout waits 2000 ms. Any
                // other error code leaves the page as it is.
                switch (errorCode) {
                    case ERROR_HOST_LOOKUP:
                        postDelayedReload(15000);
                        break;
                    case ERROR_BAD_URL:
                        postDelayedReload(5000);
                        break;
                    case ERROR_CONNECT:
                        postDelayedReload(5000);
                        break;
                    case ERROR_TIMEOUT:
                        postDelayedReload(2000);
                        break;
                    default:
                        break;
                }
            }

        });
	}

	// Cancels any queued reload first, so repeated errors leave only the latest delay in effect.
	// Three timeouts in a row still cause a single reload, 2000 ms after the last one.
	private void postDelayedReload(long millis) {
        stopReloadRunnable();

        reloadRunnable = new StoppableRunnable() {
            @Override
            public void stoppableRun() {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SignageWebView.this.reload();
                    }
                });
                // Clearing these fields marks that nothing is pending, so a later
                // stopReloadRunnable skips the cancel branch.
                reloadRunnable = null;
                reloadHandler = null;
                System.gc();
            }
        };
        // A Handler built with no arguments posts to the Looper of the thread that calls this
        // method.
        reloadHandler = new Handler();
        reloadHandler.postDelayed(reloadRunnable, millis);

        Log.d(TAG, String.format("Reload %1$s after %2$dms", getUrl(), millis));
    }
	
	// Drops back/forward history and cached files, including disk cache, and cancels any pending
	// reload, but it does not stop a load in progress.
	public void stop() {
        this.clearHistory();
        this.clearCache(true);
        stopReloadRunnable();
	}

    // stop() tells the runnable not to run its body, and removeCallbacks takes it off the Handler
    // queue. Together they cover a runnable that is still queued and one that is about to fire.
    private void stopReloadRunnable() {
        if (reloadRunnable != null) {
            reloadRunnable.stop();
            reloadHandler.removeCallbacks(reloadRunnable);
            reloadRunnable = null;
        }
    }

    // JavascriptInterface methods are called on a WebView background thread, which is why every UI
    // change below is posted to the activity's UI thread.
    final static class SignageJS {

        private Context mContext;
        WebView         view;
        /**
         * Zero means no size has been captured yet. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
         * nonzero, so they are captured normally, but a real width or height of 0 cannot be told
         * apart from "not captured".
         */
        int             oldWidth=0,oldHeight=0;
        ViewGroup.LayoutParams oldLp;

        SignageJS(Context context, WebView wv) {
            this.mContext = context;
            view = wv;
        }

		@JavascriptInterface
		public void reload() {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.reload();
                }
            });
		}

		@JavascriptInterface
		public void enlarge() {

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "enlarge");
                    Log.d(TAG, "oldWidth "+oldWidth);
                    Log.d(TAG, "oldHeight "+oldHeight);
                    // The size is captured only once, so calling enlarge twice keeps the first
                    // size. If the parent is 640x360, the first call stores 640 and 360 and sets
                    // both to MATCH_PARENT, and a second call leaves 640 and 360 unchanged.
                    if ( oldWidth == 0) {
                        oldWidth = ( (View)view.getParent() ).getLayoutParams().width;
                    }
                    if ( oldHeight == 0) {
                        oldHeight = ( (View)view.getParent() ).getLayoutParams().height;
                    }

                    Log.d(TAG, "oldWidth "+oldWidth);
                    Log.d(TAG, "oldHeight "+oldHeight);
                    ( (View)view.getParent() ).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    ( (View)view.getParent() ).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Changing LayoutParams fields in place has no effect until the parent is laid
                    // out again.
                    view.getParent().requestLayout();
                }
            });
		}

		@JavascriptInterface
		public void restore() {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "restore");
                    // If enlarge has never run, there is nothing to go back to. The saved values
                    // are kept after a restore, so a later enlarge reuses them without capturing
                    // again.
                    if (oldWidth == 0 && oldHeight == 0) {
                        return;
                    }
                    ((View)view.getParent()).getLayoutParams().width = oldWidth;
                    ((View)view.getParent()).getLayoutParams().height = oldHeight;
                    view.getParent().requestLayout();
                }
            });
		}

		/**
		 * localeCodes must be a JSON array of objects with string fields code, location and rate,
		 * and an optional speech field. A JSONException on any element abandons the whole setup,
		 * and no list, init or listener is applied.
		 */
		@JavascriptInterface
		public void initSound(String localeCodes, final String startCallback,  final String endCallback) {
		    Log.i(TAG, "initSound: "+localeCodes);
			try {
				List<Sound> soundList = new ArrayList<>();
				JSONArray array = new JSONArray(localeCodes);
				for(int i =0; i<array.length();++i){
					JSONObject localeJSONObj = array.getJSONObject(i);
					String localeCode = localeJSONObj.getString("code");
					String localeLocation = localeJSONObj.getString("location");
					// rate arrives as a string and is passed as the Sound pitch argument. A
					// non-numeric value throws NumberFormatException, which the JSONException
					// catch below does not handle.
					float pitch = Float.parseFloat(localeJSONObj.getString("rate"));
					// optString returns an empty string when speech is absent.
					String speech= localeJSONObj.optString("speech");
					Sound sound = new Sound(localeCode,localeLocation,pitch,speech);
					soundList.add(sound);
				}

				// playSpeech and playSound get their instance with the same getInstance(TAG) call.
				// Here the sound list is set before init runs.
				SoundPlayerHelper soundPlayerHelper = SoundPlayerHelper.getInstance(TAG);
                soundPlayerHelper.setSoundList(soundList);
				soundPlayerHelper.init(mContext);
                soundPlayerHelper.addProgressListener(new SoundPlayerHelper.SoundProgressListener() {
                    @Override
                    public void onStart() {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The callbacks are JavaScript source strings from the page,
                                // evaluated as given when playback starts or ends.
                                view.evaluateJavascript(startCallback, null);
                            }
                        });
                    }

                    @Override
                    public void onDone() {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.evaluateJavascript(endCallback, null);
                            }
                        });
                    }
                });
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        @JavascriptInterface
        public void playSpeech(String localeCodes) {
            try {
                // Takes one JSON object, not an array. Unlike initSound, speech is required here,
                // and a missing field ends in the JSONException catch.
                JSONObject localeJSONObj = new JSONObject(localeCodes);
                String localeCode = localeJSONObj.getString("code");
                String localeLocation = localeJSONObj.getString("location");
                float pitch = Float.parseFloat(localeJSONObj.getString("rate"));
                String speech = localeJSONObj.getString("speech");
                Sound sound = new Sound(localeCode, localeLocation, pitch, speech);
                SoundPlayerHelper soundPlayerHelper = SoundPlayerHelper.getInstance(TAG);
                soundPlayerHelper.playSpeech(sound);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
		@JavascriptInterface
		public void playSound(String number, String counter) {
			// Null and empty arguments are both turned into "", so the helper always gets non-null
			// strings.
			if (number == null || TextUtils.isEmpty(number)) {
				number = "";
			}
            if (counter == null || TextUtils.isEmpty(counter)) {
                counter = "";
            }

            Log.d(TAG, "number " + number);
            Log.d(TAG, "counter " + counter);

            SoundPlayerHelper soundPlayerHelper = SoundPlayerHelper.getInstance(TAG);
            soundPlayerHelper.playSound(number, counter);
        }

        /**
         * Overload for pages that pass no counter. It forwards an empty counter.
         */
        @JavascriptInterface
        public void playSound(String number) {
            playSound(number, "");
        }

        /**
         * Overload with no arguments. It plays with both number and counter empty.
         */
        @JavascriptInterface
        public void playSound() {
            playSound("", "");
        }
    }

}
