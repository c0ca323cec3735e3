/*
 * Runs the full-screen signage panel. Each onResume registers on EventBus, binds the MQTT service
 * and builds the panel through PanelBuilder. It also starts the interval-update and
 * schedule-reboot receivers as saved preferences allow, starts the battery receiver and uploads
 * device status. onPause undoes these steps and clears the content view, so the panel exists only
 * while the activity is resumed. Menu, Back or Escape key releases, or a touch with five or more
 * fingers, open a login dialog, and a correct password opens an admin menu that closes itself
 * after 30 seconds.
 */
package com.fenletor.signage;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.ralvato.appextensions.App;
import com.orhanobut.logger.Logger;
import com.fenletor.common.Debug;
import com.fenletor.layout.queue_v4.QueueV4;
import com.fenletor.layout.queue_v4.client.ClientInteractor;
import com.fenletor.layout.queue_v4.core.battery.BatteryChangeReceiver;
import com.fenletor.layout.queue_v4.core.battery.BatteryStatus;
import com.fenletor.layout.queue_v4.core.battery.BatteryStatusListener;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.signage.core.IntervalUpdateReceiver;
import com.fenletor.signage.core.PanelBuilder;
import com.fenletor.signage.core.PanelProcessManager;
import com.fenletor.signage.core.ScheduleRebootReceiver;
import com.fenletor.signage.core.SubmitLogManager;
import com.fenletor.signage.menu.OptionMenuDialog;
import com.fenletor.utils.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PanelActivity extends FragmentActivity implements BatteryStatusListener, OptionMenuDialog.LoginDialogListener {
    public static final String TAG = PanelActivity.class.getSimpleName();
    /**
     * Each receiver field is non-null only from onResume to onPause, because onPause unregisters
     * it and sets it to null; the null checks in onResume therefore create fresh receivers on
     * every resume.
     */
    IntervalUpdateReceiver mIntervalUpdateReceiver;
    ScheduleRebootReceiver mScheduleRebootReceiver;
    BatteryChangeReceiver mBatteryChangeReceiver;
    /**
     * Created and built in onResume, then emptied, destroyed and set to null in onPause.
     */
    PanelBuilder panelBuilder;
    /**
     * Each dialog field is non-null only while its dialog is open. The open methods check it so at
     * most one of each dialog exists, and the remove methods reset it.
     */
    AlertDialog mLoginDialog = null;
    AlertDialog mOptionsMenuDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The panel and its fragments are built again in onResume from the config. Fragments the
        // system saved, such as the queue kiosk's, are not restored: they hold that config only
        // from their newInstance factories.
        super.onCreate(null);
        Log.i(TAG, "onCreate: " + hashCode());
        hideSystemUi();
        // Keeps the screen on, hides the status bar and shows the activity over the lock screen,
        // dismissing a keyguard that has no security.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Log.i(TAG, "onDestroy: " + hashCode());
    }

    /**
     * Logs a shutDown entry and stops the MQTT service before App.relaunch is called.
     */
    public void restartActivity() {
        Logger.t("PanelActivity").d("restartApp");
        SubmitLogManager.getInstance().init().setAction("shutDown").start();
        MQTTManager.Companion.getShared().endService();
        App.relaunch();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        panelBuilder.buildContentAfterOrientationChanged();
    }

    private void openLoginDialog() {
        // Without this check every repeated trigger, such as each move event of a five-finger
        // touch, would stack another dialog. The field is cleared only when the dialog is
        // dismissed.
        if (mLoginDialog == null) {
            mLoginDialog = new OptionMenuDialog(this).createLoginDialog(this);
            mLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    removeLoginDialog();
                }
            });
            mLoginDialog.show();
        }
    }

    private void openOptionsMenuDialog() {
        if (mOptionsMenuDialog == null) {
            OptionMenuDialog optionMenuDialog = new OptionMenuDialog(this);

            //implement a runnable to auto dismiss dialog after 30 sec
            final Handler timeOutHandler = new Handler();
            final Runnable timeOutRunnable = new Runnable() {
                @Override
                public void run() {
                    // The menu may already be closed and its field cleared by the time this runs,
                    // so both are checked.
                    if (mOptionsMenuDialog != null && mOptionsMenuDialog.isShowing()) {
                        mOptionsMenuDialog.dismiss();
                    }
                }
            };

            mOptionsMenuDialog = optionMenuDialog.createAdminMenu();
            mOptionsMenuDialog.setOnDismissListener(dialogInterface -> {
                //stop the timeOutRunnable because dialog has existed
                timeOutHandler.removeCallbacksAndMessages(null);
                removenOptionsMenuDialog();
            });

            mOptionsMenuDialog.show();

            //run timeOutRunnable after 30 seconds
            timeOutHandler.postDelayed(timeOutRunnable, 30 * 1000);
        }
    }

    /**
     * Once the field is null a further call does nothing. When the dismiss listener runs, the
     * dialog is no longer showing, so this only clears the field.
     */
    private void removenOptionsMenuDialog() {
        if (mOptionsMenuDialog != null) {
            if (mOptionsMenuDialog.isShowing()) {
                mOptionsMenuDialog.dismiss();
            }

            mOptionsMenuDialog = null;
        }
    }

    /**
     * Both validatePassword and the dismiss listener call this. Whichever comes second finds the
     * field already null and does nothing.
     */
    private void removeLoginDialog() {
        if (mLoginDialog != null) {
            if (mLoginDialog.isShowing()) {
                mLoginDialog.dismiss();
            }
            mLoginDialog = null;
        }
    }

    /**
     * Menu, Back and Escape open the login dialog and return false without calling super, so
     * Activity's default Back handling in onKeyUp never runs and Back cannot close the panel.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openLoginDialog();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            openLoginDialog();
        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            openLoginDialog();
        } else {
            return super.onKeyUp(keyCode, event);
        }

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // The pointer count is read on every touch event, moves included, so a five-finger touch
        // calls openLoginDialog many times and the null check there keeps it to one dialog. The
        // event is still dispatched as usual.
        int numFingers = event.getPointerCount();
        if (numFingers >= 5) {
            openLoginDialog();
        }

        return super.dispatchTouchEvent(event);
    }

    private void hideSystemUi() {
        try {
            // IMMERSIVE without STICKY keeps the bars hidden until the user swipes from an edge.
            // Any exception is swallowed, so a failure here leaves the bars visible but lets
            // onCreate go on.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide the navigation bar technically called Nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN /* this makes the app's content go full screen */
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        Debug.write(TAG, "onPause!");
        MQTTManager.getShared().doUnbind(this);
        Debug.write(TAG, "doUnbindService!");
        // Unregistering here balances the register in onResume. EventBus rejects a second
        // registration of the same subscriber, so the two calls must stay paired.
        EventBus.getDefault().unregister(this);
        // Stop all layout view
        panelBuilder.removeAllViews();
        panelBuilder.destroy();
        panelBuilder = null;
        // stop interval update
        if (mIntervalUpdateReceiver != null) {
            unregisterReceiver(mIntervalUpdateReceiver);
            mIntervalUpdateReceiver = null;
        }
        Debug.write(TAG, "stop interval update!");
        // stop schedule reboot
        if (mScheduleRebootReceiver != null) {
            unregisterReceiver(mScheduleRebootReceiver);
            mScheduleRebootReceiver = null;
        }
        Debug.write(TAG, "stop battery status update!");
        // stop battery status change receiver
        if (mBatteryChangeReceiver != null) {
            unregisterReceiver(mBatteryChangeReceiver);
            mBatteryChangeReceiver = null;
        }
        Debug.write(TAG, "stop schedule reboot!");
        // remove all views
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // Empties the window's content frame so the next onResume builds onto a blank view.
        contentView.removeAllViews();
        Debug.write(TAG, "stop clear all views!");
        Debug.write(TAG, "stopSignage!");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Debug.write(TAG, "onResume!");
        PanelProcessManager.newInstance(this);
        EventBus.getDefault().register(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Debug.write(TAG, "hide Action Bar");
        Debug.write(TAG, "hide combined bar");
        // Bind MQTTService
        MQTTManager.getShared().doBind(this);
        // Build view
        panelBuilder = new PanelBuilder(this);
        panelBuilder.build();
        // Mode 0 is MODE_PRIVATE. With no saved preferences, online and scheduleReboot are both
        // false, so only the battery receiver starts.
        SharedPreferences prefs = getSharedPreferences(BuildConfig.prefName, 0);
        boolean isOnline = prefs.getBoolean("online", false);
        if (isOnline && mIntervalUpdateReceiver == null) {
            // start interval update
            mIntervalUpdateReceiver = new IntervalUpdateReceiver(this);
            Debug.write(TAG, "register IntervalUpdateReceiver");
        }
        boolean isScheduleOn = prefs.getBoolean("scheduleReboot", false);
        if (isScheduleOn && mScheduleRebootReceiver == null) {
            //start schedule reboot
            mScheduleRebootReceiver = new ScheduleRebootReceiver(this);
            Debug.write(TAG, "register ScheduleRebootReceiver");
        }
        if (mBatteryChangeReceiver == null) {
            // start battery status change receiver
            mBatteryChangeReceiver = new BatteryChangeReceiver(this, this);
        }
        // Runs after build, so panelBuilder is already set and the device status upload goes
        // through the builder just created.
        init();
        super.onResume();
    }

    private void init() {
        if (panelBuilder == null) {
            panelBuilder = new PanelBuilder(this);
        }
        String clientId = panelBuilder.generateClientId();
        panelBuilder.uploadDeviceStatus(clientId);
    }

    @Override
    public void onBatteryStatusChanged(BatteryStatus batteryStatus) {
        // The battery receiver calls this with the activity as its listener. Only a freshly
        // generated client id goes to the upload, and batteryStatus itself is not passed on.
        String clientId = panelBuilder.generateClientId();
        panelBuilder.uploadBatteryStatus(clientId);
    }

    /**
     * Answers a password check from the queue layout. A match with the stored device password or
     * the admin string resource posts ReturnPasswordResult(true) at once, and a mismatch posts
     * false only when the error dialog's cancel button is pressed.
     */
    private void checkPassword(String password) {
        SharedPreferences prefs = getSharedPreferences(BuildConfig.prefName, 0);
        // Falls back to a built-in default when no devicePassword has been saved.
        String DEFAULT_PASSWORD = prefs.getString("devicePassword", "5889");
        //check if pass admin_password
        String ADMIN_PASSWORD = getString(R.string.admin_password);
        if (!(password.equals(DEFAULT_PASSWORD) || password.equals(ADMIN_PASSWORD))) {
            DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventBus.getDefault().post(new QueueV4.QueueV4Event.ReturnPasswordResult(false));
                }
            };
            CommonUtils.openErrorDialog(this, getResources().getString(R.string.invalid_password),
                    false, cancelButtonListener);
        } else {
            EventBus.getDefault().post(new QueueV4.QueueV4Event.ReturnPasswordResult(true));
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every key, touch or trackball interaction posts a ResetScheduleTimeout event to
        // EventBus.
        EventBus.getDefault().post(new ClientInteractor.MQTTEvent.ResetScheduleTimeout(true));
    }

    /**
     * POSTING runs this on the poster's thread, and checkPassword can open a dialog, so the event
     * has to be posted from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(QueueV4.QueueV4Event.CheckPasswordResult event) {
        checkPassword(event.getResult());
    }

    @Override
    public void validatePassword(String value) {
        // The login dialog is closed before the password is checked, so the error dialog or the
        // admin menu replaces it rather than stacking on top of it.
        removeLoginDialog();
        // check password
        SharedPreferences pref = getSharedPreferences(BuildConfig.prefName, 0);
        String DEFAULT_PASSWORD = pref.getString("devicePassword", "5889");
        //check if pass admin_password
        String ADMIN_PASSWORD = getString(R.string.admin_password);
        // Uses the same rule as checkPassword: the stored device password or its default, or the
        // admin string resource.
        if (!(value.equals(DEFAULT_PASSWORD) || value.equals(ADMIN_PASSWORD))) {
            CommonUtils.openErrorDialog(PanelActivity.this, getResources().getString(R.string.invalid_password));
        } else {
            openOptionsMenuDialog();
        }
    }
}
