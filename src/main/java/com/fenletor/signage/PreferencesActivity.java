/*
 * Provides the settings screen for the signage player: an activity hosting a preference fragment
 * bound to the app's named SharedPreferences file. The fragment's onCreate starts a device lookup
 * through ConfigManager when the online flag is on, then either imports preferences from a file or
 * fills the summaries from stored values. After that it listens for preference changes to
 * normalise URLs, restart or stop the MQTT service and flag reboot-related edits. Tapping the
 * panel, status or playlist rows routes into the activity's checkDeviceInfo, which shows a
 * blocking dialog, saves the device as JSON, opens registration when needed and turns failures
 * into error messages. Back, home and the back-to-app row all finish this activity and reopen
 * PanelActivity with CLEAR_TOP.
 */
package com.fenletor.signage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.ralvato.appextensions.App;
import com.orhanobut.logger.Logger;
import com.fenletor.collector.DeviceInfoDataFactory;
import com.fenletor.common.Debug;
import com.fenletor.common.PatrolWorker;
import com.fenletor.common.ResponseListener;
import com.fenletor.data.Error.Unexpected;
import com.fenletor.data.model.Device;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.preference.IntEditTextPreference;
import com.fenletor.preference.TimePreference;
import com.fenletor.registration.RegistrationManager;
import com.fenletor.registration.data.Status;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.signage.core.SubmitLogManager;
import com.fenletor.signage.core.UIManager;
import com.fenletor.signage.settings.WebViewUrlSettingActivity;
import com.fenletor.utils.Utils;

/**
 * Hosts PrefsFragment as the whole content view and owns the progress dialog used by checks
 * started from preference taps; the fragment holds a separate dialog for its own startup check.
 */
public class PreferencesActivity extends PreferenceActivity {

    private static final String TAG = PreferencesActivity.class.getSimpleName();
    /**
     * Preference key that onSharedPreferenceChanged sets to true, in the same preference file,
     * when a reboot-schedule or sync-start setting changes.
     */
    private static String NEED_RESTART = "isProjectPathUpdate";
    /**
     * Built in onCreate, set back to null by clearLoadingDialog once it is dismissed, and rebuilt
     * by checkDeviceInfo when a later check finds it null.
     */
    private ProgressDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content makes the fragment the only content of the window; the
        // fragment's onCreate then inflates the preferences and starts its own checks.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();

        // Shows the up arrow, whose android.R.id.home click onOptionsItemSelected handles the same
        // way as Back.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Prepared here but not shown; callGetDeviceInfo shows it later. On a fresh instance the
        // field starts null, so this branch always runs.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this, 0);
            loadingDialog.setMessage(getString(R.string.sys_reg_checking));
            loadingDialog.setCancelable(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-showing dialog before the window goes away, since a dialog left
        // showing when its activity is destroyed leaks its window.
        clearLoadingDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back is handled on key up: this activity finishes and PanelActivity starts with
        // CLEAR_TOP, so any activities above an existing PanelActivity in the task are removed.
        // Returning false reports the event as unhandled, but the activity is already finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent mainActivity = new Intent(PreferencesActivity.this, PanelActivity.class);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PreferencesActivity.this.finish();
            startActivity(mainActivity);

            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up navigation repeats the Back path and returns true to consume the item.
            case android.R.id.home:
                Intent mainActivity = new Intent(PreferencesActivity.this, PanelActivity.class);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PreferencesActivity.this.finish();
                startActivity(mainActivity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Entry point for the three device rows. It puts the checking text into the tapped row's
     * summary, then runs the check with a null callback, so this activity's dialog and result
     * handling are used.
     */
    private void callGetDeviceInfo(Context context, Preference preference) {
        preference.setSummary(R.string.sys_reg_checking);
        checkDeviceInfo(context, preference, null);
    }

    /**
     * Works in two modes. With a callback, the lookup is simply forwarded and the caller handles
     * the dialog and the result. With null, this method shows the blocking dialog and writes the
     * outcome into the given preference's summary. The update URL is read up front and captured by
     * the callbacks so they can diagnose failures later.
     */
    private void checkDeviceInfo(Context context, Preference preference, ConfigManager.WebAPIListenerCallback callback) {
        SharedPreferences settings = context.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
        // The empty default means a missing key is diagnosed below as an incorrect download URL.
        String downloadUrl = settings.getString("updateURL", "");

        // The device is identified to ConfigManager by the secure Android ID together with
        // Build.SERIAL.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (callback != null) {
            ConfigManager.getInstance().getDeviceInfo(androidId, Build.SERIAL, callback);
        } else {
            // A dialog cleared by an earlier check is null here; it is rebuilt and shown on this
            // call.
            if (loadingDialog != null) {
                loadingDialog.show();
            } else {
                loadingDialog = new ProgressDialog(this, 0);
                loadingDialog.setMessage(getString(R.string.sys_reg_checking));
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }


            // The result handlers switch to the UI thread with runOnUiThread before touching the
            // preference or the dialog.
            ConfigManager.getInstance().getDeviceInfo(androidId, Build.SERIAL,
                    new ConfigManager.WebAPIListenerCallback() {
                        @Override
                        public void onSuccess(Device result) {
                            Logger.d("onSuccess:: " + result);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The device is stored as JSON before its fields are read, so
                                    // the stored copy is updated even when a field below is null
                                    // and the catch branch runs.
                                    ConfigManager.getInstance().saveDeviceInfo(new Gson().toJson(result));
                                    try {
                                        // Any status other than the two cases below changes
                                        // nothing. The row then keeps the checking text set by
                                        // callGetDeviceInfo, or its old text when the check was
                                        // reached through openRegistrationUI.
                                        Status status = Status.fromInt(result.getStatus());
                                        switch (status) {
                                            case Unregistered:
                                                // Show registration dialog
                                                openRegistrationUI(context, preference);
                                                break;
                                            case Active:
                                                // Only the tapped row is refreshed, and the switch
                                                // on its key picks which device field fills it. For
                                                // example, tapping linkedPlaylist shows the playlist
                                                // name.
                                                switch (preference.getKey()) {
                                                    case "panelName":
                                                        preference.setSummary(result.getPanel().getName());
                                                        break;
                                                    case "registrationStatus":
                                                        preference.setSummary(status.toString());
                                                        break;
                                                    case "linkedPlaylist":
                                                        preference.setSummary(result.getPlaylist().getName());
                                                        break;
                                                }
                                                break;
                                        }
                                    } catch (Exception ex) {
                                        com.fenletor.data.Error error = null;
                                        if (ex instanceof NullPointerException) {
                                            Device deviceInfo = ConfigManager.getInstance().getDeviceInfo();

                                            if (downloadUrl == null || downloadUrl.isEmpty() || downloadUrl.equals("http://default.url")) {
                                                error = com.fenletor.data.Error.IncorrectDownloadURL.INSTANCE;
                                            } else if (deviceInfo == null) {
                                                error = com.fenletor.data.Error.EmptyDeviceInfo.INSTANCE;
                                            } else if (deviceInfo.getPlaylist() == null) {
                                                error = com.fenletor.data.Error.MissingPlayList.INSTANCE;
                                            } else if (deviceInfo.getDevicePreference() == null) {
                                                error = com.fenletor.data.Error.MissingDevicePreference.INSTANCE;
                                            } else if (deviceInfo.getPanel() == null) {
                                                error = com.fenletor.data.Error.MissingDevicePanel.INSTANCE;
                                            }
                                        } else {
                                            // Any other failure is wrapped in Unexpected. When
                                            // ConfigManager reports the server URL as not set, a
                                            // fixed message replaces the original exception, so
                                            // the summary points at the URL setting.
                                            Exception exception;
                                            if (ConfigManager.getInstance().isServerUrlNotSet()) {
                                                exception = new Exception("[Download URL] has not be changed!");
                                            } else {
                                                exception = ex;
                                            }

                                            error = new Unexpected(exception);
                                        }

                                        String msg = setErrorMessage(error);
                                        preference.setSummary(msg);
                                    }
                                    // Sits outside the try, so the dialog is cleared after both
                                    // the success path and the catch path.
                                    clearLoadingDialog();
                                }
                            });


                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.d("onError:: " + e.getMessage());
                            runOnUiThread(() -> {
                                clearLoadingDialog();
                                openRegistrationUI(context, preference);

                                com.fenletor.data.Error error;
                                // Uses the same diagnosis order as onSuccess, except the final
                                // else sets error to null explicitly, which gives an empty
                                // summary. Other errors carry their message after the "Unexception
                                // Error: " prefix, unless the server URL is not set.
                                if (e instanceof NullPointerException) {
                                    Device deviceInfo = ConfigManager.getInstance().getDeviceInfo();
                                    if (downloadUrl == null || downloadUrl.isEmpty() || downloadUrl.equals("http://default.url")) {
                                        error = com.fenletor.data.Error.IncorrectDownloadURL.INSTANCE;
                                    } else if (deviceInfo == null) {
                                        error = com.fenletor.data.Error.EmptyDeviceInfo.INSTANCE;
                                    } else if (deviceInfo.getPlaylist() == null) {
                                        error = com.fenletor.data.Error.MissingPlayList.INSTANCE;
                                    } else if (deviceInfo.getDevicePreference() == null) {
                                        error = com.fenletor.data.Error.MissingDevicePreference.INSTANCE;
                                    } else if (deviceInfo.getPanel() == null) {
                                        error = com.fenletor.data.Error.MissingDevicePanel.INSTANCE;
                                    } else {
                                        error = null;
                                    }
                                } else {
                                    if (ConfigManager.getInstance().isServerUrlNotSet()) {
                                        error = new Unexpected(new Exception("[Download URL] has not be changed!"));
                                    } else {
                                        error = new Unexpected(new Exception("Unexception Error: " + e.getMessage()));
                                    }
                                }

                                String msg = setErrorMessage(error);
                                preference.setSummary(msg);
                            });
                        }
                    });
        }
    }

    /**
     * Walks only the direct children of the group; nested categories and screens are reached
     * because setSummary recurses back into this method.
     */
    private static void setAllSummary(PreferenceGroup pg) {
        for (int i = 0; i < pg.getPreferenceCount(); i++) {
            Preference p = pg.getPreference(i);
            setSummary(p);
        }
    }

    /**
     * Sets a preference's summary from its current value, chosen by its type. A null preference,
     * or any type not listed, is left untouched, so callers can pass findPreference results for
     * keys that have no row.
     */
    public static void setSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            ListPreference lst = (ListPreference) preference;
            // A list shows the label of the selected entry rather than its stored value.
            preference.setSummary(lst.getEntry());
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference edt = (EditTextPreference) preference;
            // The match is exact, so only the input type TEXT|TEXT_VARIATION_PASSWORD is masked,
            // one asterisk per character. For example, a stored "abc12" shows "*****". A null text
            // leaves the old summary in place.
            if (edt.getEditText().getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                String temp = "";
                if (edt.getText() != null) {
                    for (int i = 0; i < edt.getText().length(); i++) {
                        temp += "*";
                    }
                    preference.setSummary(temp);
                }

            } else {
                // Any other text field shows its raw value, and a null text clears the summary.
                preference.setSummary(edt.getText());
            }

        } else if (preference instanceof PreferenceCategory) {
            // Groups recurse, so calling this on the root screen fills every leaf beneath it.
            setAllSummary((PreferenceCategory) preference);

        } else if (preference instanceof PreferenceScreen) {
            setAllSummary((PreferenceScreen) preference);

        } else if (preference instanceof IntEditTextPreference) {
            IntEditTextPreference edt = (IntEditTextPreference) preference;
            preference.setSummary(edt.getText());

        } else if (preference instanceof TimePreference) {
            TimePreference timePreference = (TimePreference) preference;
            preference.setSummary(timePreference.getTimeString());
        }
    }

    /**
     * Feeds the registration result back into checkDeviceInfo. A finish, whatever status it
     * carries, re-runs the full check with its dialog. An error puts the throwable's message into
     * the row.
     */
    private void openRegistrationUI(Context context, Preference preference) {
        RegistrationManager.getInstance(context).openRegistrationUI(new RegistrationManager.ResponseListener() {
            @Override
            public void OnFinish(Status status) {
                // Re-check the device once registration has finished
                checkDeviceInfo(context, preference, null);
            }

            @Override
            public void OnError(Throwable e) {
                preference.setSummary(e.getMessage());
            }
        });
    }

    /**
     * Only a showing dialog is dismissed and set to null; a dialog that was built but not shown is
     * kept for reuse.
     */
    private void clearLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Maps an Error to display text. Codes E1005 to E1011 each pick a string resource, and any
     * other code uses the wrapped exception's message. A null error, or a null exception, gives an
     * empty string.
     */
    private String setErrorMessage(com.fenletor.data.Error error) {
        String msg = "";

        if (error != null) {
            switch (error.getCode()) {
                case "E1005": {
                    msg = getString(R.string.sys_error_unknownPlaylistName);
                    break;
                }
                case "E1006": {
                    msg = getString(R.string.sys_error_actionNotFound);
                    break;
                }
                case "E1007": {
                    msg = getString(R.string.sys_error_syncFile_download_url_empty);
                    break;
                }
                case "E1008": {
                    msg = getString(R.string.sys_error_syncFile_device_info_empty);
                    break;
                }
                case "E1009": {
                    msg = getString(R.string.sys_error_noPlaylistAvailable);
                    break;
                }
                case "E1010": {
                    msg = getString(R.string.sys_error_noDevicePreferenceAvailable);
                    break;
                }
                case "E1011": {
                    msg = getString(R.string.sys_error_noPanelAvailable);
                    break;
                }
                default: {
                    if (error.getException() != null) {
                        msg = error.getException().getMessage();
                    }
                }
            }
        }

        return msg;
    }

    /**
     * Shows the preference XML over the app's named preference file and reacts to changes in that
     * file while its view exists. onCreate binds the file, registers the listener and inflates the
     * XML, then runs the online check and the import-or-summary decision.
     */
    public static class PrefsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * The same named file the preference manager is bound to, so the listener sees writes made
         * by the inflated preferences.
         */
        SharedPreferences settings = null;
        private ProgressDialog loadingDialog = null;
        /**
         * Holds the last diagnosed error and is shared by both startup callbacks. Because it is a
         * field and is never reset, a null-pointer failure that matches no check reuses the error
         * from an earlier callback, or null on the first.
         */
        private com.fenletor.data.Error error = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must come before addPreferencesFromResource, so the inflated preferences read and
            // persist under this file instead of the default shared preferences.
            getPreferenceManager().setSharedPreferencesName("GoSignage");

            settings = getActivity().getSharedPreferences("GoSignage", Context.MODE_PRIVATE);

            settings.registerOnSharedPreferenceChangeListener(this);

            addPreferencesFromResource(R.xml.preferences);
            Utils.setCombinedBarVisibility(true);

            // After this call the dialog is always non-null, so the branch below shows it.
            initLoadingDialog();

            // online defaults to true and useLocalSettings to false when the keys are absent, so a
            // fresh install runs the device check and takes the server-settings path.
            boolean online = settings.getBoolean("online", true);
            boolean isLoadLocalPref = settings.getBoolean("useLocalSettings", false);

            if (online) {
                if (loadingDialog != null) {
                    loadingDialog.show();
                } else {
                    initLoadingDialog();
                }

                ((PreferencesActivity) getActivity()).checkDeviceInfo(getActivity(), null,
                        new ConfigManager.WebAPIListenerCallback() {
                            @Override
                            public void onSuccess(Device result) {
                                ConfigManager.getInstance().saveDeviceInfo(new Gson().toJson(result));
                                try {
                                    Status status = Status.fromInt(result.getStatus());
                                    switch (status) {
                                        // Only Active fills the rows. Any other status,
                                        // Unregistered included, leaves their summaries unchanged,
                                        // and no registration UI opens from startup.
                                        case Active:
                                            setPreferenceSummary(result.getPanel().getName(), findPreference("panelName"));
                                            setPreferenceSummary(status.toString(), findPreference("registrationStatus"));
                                            setPreferenceSummary(result.getPlaylist().getName(), findPreference("linkedPlaylist"));
                                            break;
                                    }
                                } catch (Exception ex) {
                                    // Uses the same diagnosis order as the activity: the URL
                                    // first, then the stored device, playlist, device preference
                                    // and panel. The resulting message goes into all three rows.
                                    if (ex instanceof NullPointerException) {
                                        Device deviceInfo = ConfigManager.getInstance().getDeviceInfo();
                                        String downloadUrl = settings.getString("updateURL", "");
                                        if (downloadUrl == null || downloadUrl.isEmpty() || downloadUrl.equals("http://default.url")) {
                                            error = com.fenletor.data.Error.IncorrectDownloadURL.INSTANCE;
                                        } else if (deviceInfo == null) {
                                            error = com.fenletor.data.Error.EmptyDeviceInfo.INSTANCE;
                                        } else if (deviceInfo.getPlaylist() == null) {
                                            error = com.fenletor.data.Error.MissingPlayList.INSTANCE;
                                        } else if (deviceInfo.getDevicePreference() == null) {
                                            error = com.fenletor.data.Error.MissingDevicePreference.INSTANCE;
                                        } else if (deviceInfo.getPanel() == null) {
                                            error = com.fenletor.data.Error.MissingDevicePanel.INSTANCE;
                                        }
                                    } else {
                                        Exception exception;
                                        if (ConfigManager.getInstance().isServerUrlNotSet()) {
                                            exception = new Exception("[Download URL] has not be changed!");
                                        } else {
                                            exception = ex;
                                        }
                                        error = new Unexpected(exception);
                                    }

                                    String msg = setErrorMessage(error);
                                    setPreferenceSummary(msg, findPreference("panelName"));
                                    setPreferenceSummary(msg, findPreference("registrationStatus"));
                                    setPreferenceSummary(msg, findPreference("linkedPlaylist"));
                                }
                                clearLoadingDialog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Unlike the activity's handler, this opens no registration UI;
                                // the error text is copied into all three rows.
                                clearLoadingDialog();
                                String downloadUrl = settings.getString("updateURL", "");

                                if (e instanceof NullPointerException) {
                                    Device deviceInfo = ConfigManager.getInstance().getDeviceInfo();
                                    if (downloadUrl == null || downloadUrl.isEmpty() || downloadUrl.equals("http://default.url")) {
                                        error = com.fenletor.data.Error.IncorrectDownloadURL.INSTANCE;
                                    } else if (deviceInfo == null) {
                                        error = com.fenletor.data.Error.EmptyDeviceInfo.INSTANCE;
                                    } else if (deviceInfo.getPlaylist() == null) {
                                        error = com.fenletor.data.Error.MissingPlayList.INSTANCE;
                                    } else if (deviceInfo.getDevicePreference() == null) {
                                        error = com.fenletor.data.Error.MissingDevicePreference.INSTANCE;
                                    } else if (deviceInfo.getPanel() == null) {
                                        error = com.fenletor.data.Error.MissingDevicePanel.INSTANCE;
                                    }

                                } else {
                                    if (ConfigManager.getInstance().isServerUrlNotSet()) {
                                        error = new Unexpected(new Exception("[Download URL] has not be changed!"));
                                    } else {
                                        error = new Unexpected(new Exception("Unexception Error: " + e.getMessage()));
                                    }
                                }

                                String msg = setErrorMessage(error);
                                setPreferenceSummary(msg, findPreference("panelName"));
                                setPreferenceSummary(msg, findPreference("registrationStatus"));
                                setPreferenceSummary(msg, findPreference("linkedPlaylist"));
                            }
                        });
            }


            // The root screen of the inflated XML, used to fill every summary.
            PreferenceScreen prefScreen = (PreferenceScreen) findPreference("prefs");

            // Import runs only when local settings are off, ConfigManager reports server
            // preferences in use and its first-init flag is true; every other combination fills
            // the summaries from stored values. Import ends in a restart, but the rest of onCreate
            // still runs on this finishing instance.
            if (!isLoadLocalPref) {
                boolean useServerSetting = ConfigManager.getInstance().getUseServerPreference();

                if (useServerSetting) {
                    boolean firstTime = ConfigManager.getInstance().getIsFirstInitPreference();

                    if (firstTime) {
                        importPreferences();
                    } else {
                        setAllSummary(prefScreen);
                    }
                } else {
                    setAllSummary(prefScreen);
                }
            } else {
                setAllSummary(prefScreen);
            }


            // The version row shows the text built by DeviceInfoDataFactory; this is skipped when
            // the XML has no such key.
            Preference p = findPreference("version");

            if (p != null) {

                DeviceInfoDataFactory factory = new DeviceInfoDataFactory(getActivity());

                p.setSummary(factory.getDeviceInfoData());
            }

        }

        @Override
        public void onDestroyView() {
            // Pairs with the registration in onCreate; a listener left registered would keep
            // receiving changes after the view is gone.
            if (settings != null) {
                settings.unregisterOnSharedPreferenceChangeListener(this);
            }
            clearLoadingDialog();
            super.onDestroyView();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                             Preference preference) {
            // Each key is tested on its own, and every click still reaches super afterwards, so
            // default handling such as opening edit or list dialogs also runs.
            if (preference.getKey().equals("updateApp")) {
                UIManager.checkApplicationUpdate(getActivity(), true);
            }

            // The three device rows re-run the check through the activity, which shows its own
            // dialog and updates only the tapped row.
            if (preference.getKey().equals("registrationStatus")) {
                ((PreferencesActivity) getActivity()).callGetDeviceInfo(getActivity(), findPreference("registrationStatus"));

            }

            if (preference.getKey().equals("linkedPlaylist")) {
                ((PreferencesActivity) getActivity()).callGetDeviceInfo(getActivity(), findPreference("linkedPlaylist"));
            }

            if (preference.getKey().equals("panelName")) {
                ((PreferencesActivity) getActivity()).callGetDeviceInfo(getActivity(), findPreference("panelName"));

            }

            if (preference.getKey().equals("backToApp")) {
                Intent mainActivity = new Intent(getActivity(), PanelActivity.class);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                startActivity(mainActivity);
            }

            // Exit cancels the patrol work, submits a shutDown log action and then restores the
            // bars. MQTT is stopped and the task is closed only after that step reports success or
            // cancel; a failure leaves the app running.
            if (preference.getKey().equals("exitApp")) {
                PatrolWorker.Companion.cancelPatrol(App.getContext());
                SubmitLogManager.getInstance().init().setAction("shutDown").start();

                Utils.setCombinedBarVisibility(true, new ResponseListener() {
                    @Override
                    public void responseSuccessfully() {
                        MQTTManager.getShared().endService();

                        // finishAndRemoveTask exists from API 21, so older versions instead finish
                        // every activity in the affinity.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getActivity().finishAndRemoveTask();
                        } else {
                            getActivity().finishAffinity();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        MQTTManager.getShared().endService();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getActivity().finishAndRemoveTask();
                        } else {
                            getActivity().finishAffinity();
                        }
                    }

                    @Override
                    public void responseFailed(Throwable e) {

                    }
                });
            }

            // Opens the URL list editor and finishes this screen, which removes it from the back
            // stack.
            if (preference.getKey().equals("localWebviewUrls")) {
                Log.d("navigateToUrlSetting", "startActivity");
                Intent newActivity = new Intent(getActivity(), WebViewUrlSettingActivity.class);
                newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                getActivity().startActivity(newActivity);
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            Debug.write("pref", "preference key : " + key);

            // Null when the key has no row on this screen, for example the flags written below;
            // setSummary at the end ignores null.
            Preference connectionPref = findPreference(key);

            // If KEY_SCHEDULE_REBOOT OR Reboot time change, need reboot.
            if (key.equals("scheduleReboot") ||
                    key.equals("scheduleRebootTime") ||
                    key.equals("syncMultiplePanelsStartTime")
            ) {
                Debug.write("pref", "restart is on");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(NEED_RESTART, true);
                editor.apply();
            }

            if (key.equals("updateURL")) {
                String url = prefs.getString(key, "http://default.url");

                if (!url.isEmpty()) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                        prefs.edit().putString(key, url).apply();
                        EditTextPreference preference = (EditTextPreference) connectionPref;
                        preference.setText(url);
                    }
                }

                // hasUpdateURL is set to true on any change to the update URL, including a change
                // to an empty value.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("hasUpdateURL", true);
                editor.apply();
            }

            if (key.equals("useMqtt")) {
                Logger.d("pref PREF_USE_MQTT : " + key.equals("useMqtt") + " || " + prefs.getBoolean(key, false));
                // Turning MQTT on stops the service before starting it, so a running service is
                // restarted rather than started twice.
                if (prefs.getBoolean(key, false)) {
                    MQTTManager.getShared().endService();
                    MQTTManager.getShared().startService();
                } else {
                    MQTTManager.getShared().endService();
                }
            }

            if (key.equals("mqttBrokerUrl")) {
                String url = prefs.getString(key, "tcp://10.0.0.96:1883");

                if (!url.isEmpty()) {
                    if (!url.startsWith("tcp://")) {
                        url = "tcp://" + url;
                        prefs.edit().putString(key, url).apply();
                        EditTextPreference preference = (EditTextPreference) connectionPref;
                        preference.setText(url);
                    }
                }

                if (prefs.getBoolean("useMqtt", false)) {
                    MQTTManager.getShared().endService();
                    MQTTManager.getShared().startService();
                }
            }


            if (key.equals("webviewURL") || key.equals("localQueueUrl")) {
                String url = prefs.getString(key, "");

                if (!url.isEmpty()) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                        prefs.edit().putString(key, url).apply();
                        EditTextPreference preference = (EditTextPreference) connectionPref;
                        preference.setText(url);
                    }
                }
            }

            // A folder change sets the same hasUpdateURL flag that a URL change does.
            if (key.equals("updateFolder")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("hasUpdateURL", true);
                editor.apply();
            }

            if (key.equals("useLocalSettings")) {
                // Turning local settings off imports the preference file and restarts the screen;
                // turning them on does nothing more here.
                boolean isLoadLocalPref = settings.getBoolean("useLocalSettings", false);

                if (!isLoadLocalPref) {
                    importPreferences();
                }
            }


            // Refreshes the changed row's summary last, after any rewrite above.
            PreferencesActivity.setSummary(connectionPref);
        }

        private void setPreferenceSummary(String msg, Preference preference) {
            preference.setSummary(msg);
        }

        /**
         * Loads the preference file, sets the init flag, then restarts so the screen re-inflates
         * with the imported values. If anything throws, it is logged and the summaries are filled
         * from the current values: no restart, and the flag is not set when the file load fails.
         */
        private void importPreferences() {
            // The file load and the flag use getContext on API 23 and later, where
            // Fragment.getContext exists, and the activity otherwise.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ConfigManager.getInstance().setPreferenceFromFile(getContext());
                    ConfigManager.getInstance().setIsFirstPreferenceInit(true);
                } else {
                    ConfigManager.getInstance().setPreferenceFromFile(getActivity());
                    ConfigManager.getInstance().setIsFirstPreferenceInit(true);
                }
                restartActivity();
            } catch (Exception e) {
                Logger.d("importPreference : " + e.getMessage());
                setAllSummary((PreferenceScreen) findPreference("prefs"));
            }
        }

        /**
         * Follows the same finish-then-start pattern with CLEAR_TOP, opening a fresh
         * PreferencesActivity that inflates the preferences again.
         */
        private void restartActivity() {
            Intent newActivity = new Intent(getActivity(), PreferencesActivity.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().finish();
            getActivity().startActivity(newActivity);
        }

        /**
         * Mirrors the activity's version: only a showing dialog is dismissed and set to null.
         */
        private void clearLoadingDialog() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        private void initLoadingDialog() {
            // Fragment.getContext was added in API 23, so older versions use getActivity. Both
            // paths build a non-cancelable dialog with the checking text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                loadingDialog = new ProgressDialog(getContext(), 0);
                loadingDialog.setMessage(getContext().getString(R.string.sys_reg_checking));
            } else {
                loadingDialog = new ProgressDialog(getActivity(), 0);
                loadingDialog.setMessage(getActivity().getString(R.string.sys_reg_checking));
            }
            loadingDialog.setCancelable(false);
        }

        /**
         * Uses the same mapping as the activity's setErrorMessage but reads strings through the
         * host activity, so the fragment must be attached when a callback arrives.
         */
        private String setErrorMessage(com.fenletor.data.Error error) {
            String msg = "";

            if (error != null) {
                switch (error.getCode()) {
                    case "E1006": {
                        msg = getActivity().getString(R.string.sys_error_actionNotFound);
                        break;
                    }
                    case "E1005": {
                        msg = getActivity().getString(R.string.sys_error_unknownPlaylistName);
                        break;
                    }
                    case "E1008": {
                        msg = getActivity().getString(R.string.sys_error_syncFile_device_info_empty);
                        break;
                    }
                    case "E1007": {
                        msg = getActivity().getString(R.string.sys_error_syncFile_download_url_empty);
                        break;
                    }
                    case "E1009": {
                        msg = getString(R.string.sys_error_noPlaylistAvailable);
                        break;
                    }
                    case "E1010": {
                        msg = getString(R.string.sys_error_noDevicePreferenceAvailable);
                        break;
                    }
                    case "E1011": {
                        msg = getString(R.string.sys_error_noPanelAvailable);
                        break;
                    }
                    default: {
                        if (error.getException() != null) {
                            msg = error.getException().getMessage();
                        }
                    }
                }
            }

            return msg;
        }
    }
}
