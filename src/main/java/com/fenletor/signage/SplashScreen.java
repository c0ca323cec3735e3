/*
 * A launch screen that goes fullscreen over the lock screen, shows the app version, restarts MQTT
 * when the stored preference asks for it, and loops a fade animation while it waits for runtime
 * permissions. Once every entry in PERMISSIONS is held, onResume starts InitCheckAsync a single
 * time. Off the UI thread, that task polls storage state, the project directory and network
 * connectivity, holds the splash for at least _splashTime, then initialises ConfigManager and
 * clears the image caches. Its onPostExecute either fetches device info or goes straight to
 * navigationToPanel, which finishes this activity and opens PanelActivity. The activity and the
 * task share the "GoSignage" preferences.
 */
package com.fenletor.signage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.common.Debug;
import com.fenletor.data.model.Device;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.signage.core.SubmitLogManager;
import com.fenletor.utils.CommonUtils;
import com.fenletor.utils.Utils;

import java.io.File;
import java.util.Calendar;

public class SplashScreen extends Activity {
    private static final String TAG = SplashScreen.class.getSimpleName();
    protected boolean _active = true;
    /**
     * After a successful check the task sleeps for whatever remains of this time, measured from
     * the start of that loop pass; a check taking 300 ms adds a 4700 ms sleep.
     */
    protected int _splashTime = 5000; // time to display the splash screen in ms

    /**
     * Becomes true once all permissions are known to be held, set by requestPermission,
     * onRequestPermissionsResult or the recheck in onResume, and it gates the start of the init
     * task.
     */
    private boolean permission = false;
    /**
     * Stays null until the first resume with permissions; once set it stops later resumes, such as
     * returning from the settings screen, from starting a second task.
     */
    private InitCheckAsync initCheckTask;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SubmitLogManager.getInstance().init().setAction("startUp").start();

        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        getActionBar().hide();
        // These window flags let the splash appear over the keyguard and wake the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.splash);

        // If the package lookup fails, the stack trace is printed and the version text is left as
        // the layout defines it.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.d(TAG, pInfo.versionName);
            String version = "v " + pInfo.versionName;
            TextView text = (TextView) findViewById(R.id.version);
            text.setText(version);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Utils.setCombinedBarVisibility(false);

        SharedPreferences settings = getSharedPreferences("GoSignage", MODE_PRIVATE);
        // The "useMqtt" flag defaults to false; when it is true the shared manager is ended and
        // then started each time this screen is created.
        if(settings.getBoolean("useMqtt", false)){
            MQTTManager.getShared().endService();
            MQTTManager.getShared().startService();
        }

//      Animation
        final ImageView splash = (ImageView) this.findViewById(R.id.splash);
        // Each animation lasts 2 s and its listener starts the other one when it ends, so the
        // image keeps alternating fade-out (1 to 0) and fade-in (0 to 1); starting with animation2
        // makes the first pass a fade-out.
        final Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
        final Animation animation2 = new AlphaAnimation(1.0f, 0.0f);
        animation1.setDuration(2000);
        animation1.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(final Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(final Animation arg0) {
            }

            @Override
            public void onAnimationEnd(final Animation arg0) {
                splash.startAnimation(animation2);
            }
        });
        animation2.setDuration(2000);
        animation2.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(final Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(final Animation arg0) {
            }

            @Override
            public void onAnimationEnd(final Animation arg0) {
                splash.startAnimation(animation1);
            }
        });
        splash.startAnimation(animation2);

        // On API 23 and above this may show the system dialog, whose answer arrives in
        // onRequestPermissionsResult; the task itself is only started from onResume.
        requestPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // Permissions granted later in system settings are picked up here when the user comes
        // back, because the check is repeated while permission is false.
        if (!permission) {
            permission = hasAllPermissions();
        }
        if (permission && initCheckTask == null) {
            initCheckTask = new InitCheckAsync();
            initCheckTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down clears _active, and returning true consumes every touch event on the
        // screen.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _active = false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permission ends true only if every result is granted, and the loop stops at the first
        // denial; with an empty result array the field keeps its previous value.
        for (int granted : grantResults) {
            permission = granted == PackageManager.PERMISSION_GRANTED;
            if (!permission) {
                break;
            }
        }
        if (!permission) {
            // The dialog's action opens this package's app-details settings page; if that activity
            // cannot be started, the exception is swallowed and nothing else happens.
            CommonUtils.openDialog(SplashScreen.this,"Permission Denied", "Please enable permission to continue.", false, (dialogInterface, i) ->{
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.fenletor.signage", null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            },true);
        }

    }

    private static final String[] PERMISSIONS = {
                 Manifest.permission.INTERNET
                ,Manifest.permission.RECEIVE_BOOT_COMPLETED
                ,Manifest.permission.WRITE_EXTERNAL_STORAGE
                ,Manifest.permission.READ_EXTERNAL_STORAGE
                ,Manifest.permission.ACCESS_WIFI_STATE
                ,Manifest.permission.ACCESS_NETWORK_STATE
                ,Manifest.permission.CHANGE_WIFI_STATE
                ,Manifest.permission.WAKE_LOCK
                ,Manifest.permission.CAMERA
    };

    /**
     * Returns false at the first permission that is not granted, so a true result means every
     * entry in PERMISSIONS is held.
     */
    private boolean hasAllPermissions() {
        for (String p : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(SplashScreen.this, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermission() {
        boolean hasPermissions = hasAllPermissions();

        // Below API 23 permissions are not requested at runtime, so permission is set true
        // directly; it is also set true when everything is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions) {
            ActivityCompat.requestPermissions(SplashScreen.this, PERMISSIONS, 1);
        } else {
            permission = true;
        }

    }
    /**
     * Returns true only when the "online" preference (default true) is set and "updateURL" is
     * non-empty; for example, online with an empty URL returns false and startup goes straight to
     * the panel.
     */
    private Boolean checkDownloadURLExist(){

        Boolean showOnlineLogin = false;
        SharedPreferences settings = getSharedPreferences("GoSignage", MODE_PRIVATE);

        Boolean isOnline		= settings.getBoolean("online", true);
        String updateURL = settings.getString("updateURL", "");
        if(!isOnline)
            return showOnlineLogin;
        if(updateURL.isEmpty())
            return showOnlineLogin;
        else
            return true;
    }

    private void callDeviceInfo(){
        String androidID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Device info is requested with the secure ANDROID_ID and Build.SERIAL, and both callbacks
        // move their work onto the UI thread with runOnUiThread.
        ConfigManager.getInstance().getDeviceInfo(androidID, Build.SERIAL, new ConfigManager.WebAPIListenerCallback()
        {


            @Override
            public void onSuccess(Device data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Device is stored as Gson JSON, and the preferences are updated from
                        // file before navigation, so both steps finish before PanelActivity is
                        // started.
                        ConfigManager.getInstance().saveDeviceInfo((new Gson()).toJson(data));
                        ConfigManager.getInstance().setPreferenceFromFile(getApplicationContext());
                        navigationToPanel();
                    }
                });
            }

            @Override
            public void onError(Throwable t) {
                // A failed lookup still moves on to the panel, so a network or server error does
                // not block startup.
                runOnUiThread(() -> navigationToPanel());
            }

        });
    }

    private void navigationToPanel(){
        Intent intent = new Intent(getBaseContext(), PanelActivity.class);
        // SINGLE_TOP reuses a PanelActivity already at the top instead of stacking another;
        // finish() only marks this activity for closing, so starting the intent afterwards still
        // works.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        finish();
        startActivity(intent);
    }

    public class InitCheckAsync extends AsyncTask<Void, Integer, Void> {

        /**
         * Assigned in onPreExecute on the UI thread before doInBackground reads it.
         */
        private SharedPreferences settings;

        /**
         * Counts loop passes; it only grows, so the current >= 0 test holds until the int
         * overflows.
         */
        int current = 0;
        int networkConnectionRetry = 0;
        /**
         * With a maximum of 10 and 1 s waits, an offline device reaches the offline fallback after
         * ten failed checks, roughly ten seconds plus check time.
         */
        int networkConnectionRetryMax = 10;
        int durationBetweenRetry = 1;
        long durationBetweenRetryMillis = durationBetweenRetry*1000;
        boolean stopTask = false;

        @Override
        protected Void doInBackground(Void... params) {
            // Only the network branch raises networkConnectionRetry; media that is unmounted or
            // read-only retries every second without counting, until the task is cancelled.
            while (networkConnectionRetry <= networkConnectionRetryMax && current >= 0 && !stopTask) {
                if (isCancelled()) {
                    stopTask = true;
                    break;
                }
                try{
                    File rootDir;
                    boolean rootDirWritable = false;
                    boolean rootDirReadable = false;

                    //Step 1 : Check SDCard for Read and Write Permission
                    String status = Environment.getExternalStorageState();

                    // Marks the start of this pass so the splash delay below subtracts the time
                    // the checks took.
                    Calendar calendarCurrentStart = Calendar.getInstance();
                    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
                        Debug.write(TAG, "Media Mounted Read Only! Retry after "+durationBetweenRetry+" sec");
                        Thread.sleep(durationBetweenRetryMillis);
                    } else if (Environment.MEDIA_MOUNTED.equals(status)) {
                        Debug.write(TAG, "Media Mounted!");

                        //Step 2 : Check Root Project Dir
                        rootDirWritable = true;
                        rootDirReadable = true;
                        if(!settings.getBoolean("firstTimeStart", true)) {// the directory check is skipped on first launch
                            Debug.write(TAG, "Checked root directory writable and readable");
                            rootDir = new File(ConfigManager.LOCAL_PROJECT_DIR);
                            rootDirReadable = rootDir.canRead();
                            rootDirWritable = rootDir.canWrite();

                            if (!rootDirReadable) {
                                Debug.write(TAG, "root directory cannot read!");
                            }
                            if (!rootDirWritable) {
                                Debug.write(TAG, "root directory cannot write!");
                            }
                        }

                        //Step 3 : Check Network connection
                        if (rootDirWritable && rootDirReadable
                                && (Utils.isNetworkAvailable(getBaseContext())
                                    || networkConnectionRetry == networkConnectionRetryMax)) {
                            // The branch is entered on a live network or when the counter equals
                            // the maximum: ten failures raise it from 0 to 10, and the eleventh
                            // pass continues without a network.
                            if (networkConnectionRetry == networkConnectionRetryMax) {
                                Debug.write(TAG, "Network is not connect! Retried " + networkConnectionRetryMax + " time(s)");
                            } else {
                                Debug.write(TAG, "Network is connected!");
                            }

                            // Resetting the counter after a successful check.
                            networkConnectionRetry = 0;

                            Calendar calendarCurrentStop = Calendar.getInstance();
                            long elapsedTime = (calendarCurrentStop.getTimeInMillis() - calendarCurrentStart.getTimeInMillis());
                            Debug.write(TAG, "start " + calendarCurrentStart.getTime());
                            Debug.write(TAG, "now " + calendarCurrentStop.getTime());
                            Debug.write(TAG, "interval " + elapsedTime);
                            if (elapsedTime < _splashTime) {
                                Thread.sleep(_splashTime - elapsedTime);
                            }
                            // stopTask and break both end the loop; the code after the loop then
                            // runs once.
                            stopTask = true;
                            Debug.write(TAG, "startup!");
                            break;
                        } else {
                            // Network not connected
                            String strRetry = "";
                            if (networkConnectionRetry > 0) {
                                strRetry = "Retried " + networkConnectionRetry + " time(s)";
                            }
                            String strMessage = strRetry + "Network is not connect! Retry after " + durationBetweenRetry + " sec";
                            Debug.write(TAG, strMessage);

                            // An unreadable or unwritable directory also lands in this branch and
                            // counts as a retry; once the counter passes the maximum, the while
                            // condition ends the loop and startup carries on regardless.
                            networkConnectionRetry++;

                            Thread.sleep(durationBetweenRetryMillis);
                        }
                    } else {
                        Debug.write(TAG, "Media not mount! Retry after " + durationBetweenRetry + " sec");
                        Thread.sleep(durationBetweenRetryMillis);
                    }
                }catch (Exception e){
                    // Any exception, including an interrupted sleep, is logged and the loop goes
                    // on to its next pass.
                    Log.w(TAG, e);
                }
                current++;
            }


            // This runs however the loop ended (success, retries used up or cancellation), still
            // on the background thread; clearing "firstTimeStart" makes every later launch check
            // the project directory.
            ConfigManager.getInstance().init();
            settings.edit().putBoolean("firstTimeStart", false).apply();

            ImageLoader.getInstance().clearDiscCache();
            ImageLoader.getInstance().clearMemoryCache();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns; either branch ends in
            // navigationToPanel, directly or from the device-info callbacks.
            if(checkDownloadURLExist())
                callDeviceInfo();
            else
                navigationToPanel();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reads the preferences before doInBackground starts, because the background loop uses
            // settings without checking for null.
            settings = getSharedPreferences("GoSignage", MODE_PRIVATE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
