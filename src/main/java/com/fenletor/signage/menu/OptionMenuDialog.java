/*
 * Builds the panel's option menus as AlertDialogs: a root menu leading to a password dialog or a
 * user menu, and an admin menu whose items post UIEvents on EventBus, open preferences, exit,
 * reboot, reload web views or show information. Each menu turns a tapped index back into a string
 * resource ID through the same typed array its labels came from, so the switch cases match IDs
 * rather than positions. Entries whose ID is menu_version show device info text instead. The
 * password from the login dialog is stored and handed to a LoginDialogListener, which decides what
 * follows.
 */
package com.fenletor.signage.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralvato.appextensions.App;
import com.fenletor.collector.DeviceInfoDataFactory;
import com.fenletor.common.AlertBuilder;
import com.fenletor.common.PatrolWorker;
import com.fenletor.common.ResponseListener;
import com.fenletor.data.RebootType;
import com.fenletor.data.UIEvent;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.signage.PanelActivity;
import com.fenletor.signage.PreferencesActivity;
import com.fenletor.signage.R;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.signage.core.PanelProcessManager;
import com.fenletor.signage.core.SubmitLogManager;
import com.fenletor.signage.core.UIManager;
import com.fenletor.utils.Utils;
import com.fenletor.view.SystemInfoView;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.greenrobot.eventbus.EventBus;
import org.xml.sax.SAXException;

public class OptionMenuDialog {

    private PanelActivity mActivity;
    /**
     * Last password entered in the login dialog, set by both the OK button and the keyboard
     * action.
     */
    private String password;


    public OptionMenuDialog(PanelActivity activity) {
        mActivity = activity;
    }

    /**
     * The title falls back to dialog_title when reading the config update time throws any of the
     * three caught exceptions.
     */
    AlertDialog createRootDialog() {
        String dialogTitle = mActivity.getString(R.string.dialog_title);
        try {
            dialogTitle = ConfigManager.getInstance().getConfigUpdateTime();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] items = mActivity.getResources().getStringArray(R.array.menuRoot);
        TypedArray ta = mActivity.getResources().obtainTypedArray(R.array.menuRoot);
        // setVersionItem recycles ta, so ta must not be used after this call.
        items = setVersionItem(items, ta);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(dialogTitle).setItems(items, (dialog, index) -> onRootItemSelected(index));

        return builder.create();
    }

    private void onRootItemSelected(int which) {
        TypedArray ta = mActivity.getResources().obtainTypedArray(R.array.menuRoot);
        // A position with no resource gives 0, which matches no case, so the tap does nothing.
        int res = ta.getResourceId(which, 0);
        ta.recycle();
        switch (res) {
            case R.string.menu_admin:
                // The activity is passed as the LoginDialogListener, so it receives the typed
                // password.
                createLoginDialog(mActivity).show();
                break;
            case R.string.menu_user:
                createUserMenu().show();
                break;
        }
    }

    /**
     * Both the OK button and the keyboard's search, done or Enter store the text and call
     * validatePassword. The keyboard path does not dismiss the dialog.
     */
    public AlertDialog createLoginDialog(final LoginDialogListener listener) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.dialog_request_password, null);
        final EditText password = (EditText) dialogView.findViewById(R.id.password);

        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setView(dialogView)
                .setTitle(R.string.menu_admin_request_password)
                .setPositiveButton(R.string.dialog_ok, (dialog1, which) -> {
                    this.password = password.getText().toString();
                    listener.validatePassword(this.password);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // The keyboard is requested for the field before the caller shows the dialog.
        UIManager.showSoftKeyboard(mActivity, password);

        password.setOnEditorActionListener((v, actionId, event) -> {
            // IME actions can arrive with a null event, so the Enter-key test checks for null
            // first. Returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                OptionMenuDialog.this.password = password.getText().toString();
                listener.validatePassword(OptionMenuDialog.this.password);
                return true;
            }
            return false;
        });

        return dialog;
    }

    public AlertDialog createUserMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.menu_user).setItems(R.array.menuUser, (dialog, which) -> {
            TypedArray ta = mActivity.getResources().obtainTypedArray(R.array.menuUser);
            int res = ta.getResourceId(which, 0);
            ta.recycle();
        });

        return builder.create();
    }

    public AlertDialog createAdminMenu() {
        String dialogTitle = mActivity.getString(R.string.menu_admin);
        String[] items = mActivity.getResources().getStringArray(R.array.menuAdmin);
        TypedArray ta = mActivity.getResources().obtainTypedArray(R.array.menuAdmin);
        items = setVersionItem(items, ta);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Only key-down events count, so one press selects once. KEYCODE_F1 to KEYCODE_F12 are
        // consecutive constants, so F1 gives index 0 and F3 gives index 2.
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_F1:
                case KeyEvent.KEYCODE_F2:
                case KeyEvent.KEYCODE_F3:
                case KeyEvent.KEYCODE_F4:
                case KeyEvent.KEYCODE_F5:
                case KeyEvent.KEYCODE_F6:
                case KeyEvent.KEYCODE_F7:
                case KeyEvent.KEYCODE_F8:
                case KeyEvent.KEYCODE_F9:
                case KeyEvent.KEYCODE_F10:
                case KeyEvent.KEYCODE_F11:
                case KeyEvent.KEYCODE_F12:
                    onAdminMenuItemSelected(keyCode - KeyEvent.KEYCODE_F1);
                    dialog.dismiss();
                    return true;
                default:
                    return false;
            }
        });
        return builder.setTitle(dialogTitle).setItems(items, (dialog, index) -> onAdminMenuItemSelected(index)).create();
    }

    /**
     * The whole action runs inside a catch that only prints the stack trace, so a failing item
     * leaves the menu flow going.
     */
    private void onAdminMenuItemSelected(int which) {
        try {
            TypedArray ta = mActivity.getResources().obtainTypedArray(R.array.menuAdmin);
            int res = ta.getResourceId(which, 0);
            ta.recycle();
            switch (res) {
                case R.string.menu_admin_showInfo:
                    EventBus.getDefault().post(new UIEvent.ShowInfo());
                    break;
                case R.string.menu_admin_updateFiles:
                    EventBus.getDefault().post(new UIEvent.UpdateMenu());
                    break;
                case R.string.menu_admin_preferences:
                    Intent intent = new Intent(mActivity, PreferencesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The panel activity is finished before preferences starts, and CLEAR_TOP
                    // drops any activities above an existing preferences instance.
                    mActivity.finish();
                    mActivity.startActivity(intent);
                    break;
                case R.string.menu_admin_viewConfig:
                    UIManager.viewConfig(mActivity);
                    break;
                case R.string.menu_admin_screenSize:
                    UIManager.showScreenSize(mActivity);
                    break;
                case R.string.menu_admin_exit:
                    // Exit cancels the patrol work, submits a shutDown log and shows the system
                    // bars again. The activity and MQTT service end only on success or cancel; on
                    // responseFailed the app stays open.
                    PatrolWorker.Companion.cancelPatrol(App.getContext());
                    SubmitLogManager.getInstance().init()
                            .setAction("shutDown")
                            .start();
                    Utils.setCombinedBarVisibility(true, new ResponseListener() {
                        @Override
                        public void responseSuccessfully() {
                            MQTTManager.getShared().endService();
                            // From API 21, finishAndRemoveTask also removes the task from recents;
                            // older devices use finishAffinity.
                            if(Build.VERSION.SDK_INT >= 21) {
                                mActivity.finishAndRemoveTask();
                            } else {
                                mActivity.finishAffinity();
                            }
                        }

                        @Override
                        public void responseFailed(Throwable t) {

                        }

                        @Override
                        public void onCancelled() {
                            MQTTManager.getShared().endService();
                            if(Build.VERSION.SDK_INT >= 21) {
                                mActivity.finishAndRemoveTask();
                            } else {
                                mActivity.finishAffinity();
                            }
                        }
                    });
                    break;
                case R.string.menu_admin_reboot:
                    PanelProcessManager.getInstance().rebootDevice(RebootType.APP);
                    break;
                case R.string.menu_admin_reloadWebView:
                    ViewGroup viewGroup = (ViewGroup) mActivity.findViewById(R.id.bg);
                    // Every view tagged "webview" under R.id.bg is reloaded, each in its own try,
                    // so a view that cannot be cast or reloaded does not stop the others.
                    ArrayList<View> webviews = Utils.getViewsByTag(viewGroup, "webview");
                    for (int i = 0; i < webviews.size(); i++) {
                        try {
                            WebView wv = (WebView) webviews.get(i);
                            wv.reload();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case R.string.menu_admin_restart:
                    mActivity.restartActivity();
                    break;
                case R.string.menu_admin_systemInfo:
                    AlertBuilder builder = new AlertBuilder(mActivity);
                    SystemInfoView systemInfoView = new SystemInfoView(mActivity);
                    builder.setView(systemInfoView)
                            .setTitle(R.string.menu_admin_systemInfo)
                            .setPositiveButton(android.R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;
                case R.string.menu_admin_syncAllFiles:
                    EventBus.getDefault().post(new UIEvent.SyncAllFiles());
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Changes items in place, putting device info text at each position whose resource ID is
     * menu_version, and returns the same array. It recycles ta before returning.
     */
    private String[] setVersionItem(String[] items, TypedArray ta) {
        for (int i = 0; i < items.length; i++) {
            if (ta.getResourceId(i, 0) == R.string.menu_version) {
                items[i] = new DeviceInfoDataFactory(mActivity).getDeviceInfoData();
            }
        }
        ta.recycle();
        return items;
    }

    public interface LoginDialogListener {
        void validatePassword(String password);
    }
}
