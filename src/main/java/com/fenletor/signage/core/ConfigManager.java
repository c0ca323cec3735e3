/*
 * Manages the signage player's configuration: fixed storage paths under external storage, named
 * keys in one SharedPreferences file, and the device record fetched from the server and stored
 * there as JSON. A single shared instance holds the Context that every preference and resource
 * read goes through, so newInstance or getInstance(Context) must run before the other methods.
 * init prepares the local folders and, unless local settings are chosen, copies the stored
 * device's preference map into SharedPreferences through setPreferenceFromFile. Playlist lookup
 * uses the device record first and falls back to a playlist name saved from an earlier lookup.
 */
package com.fenletor.signage.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.stericson.RootTools.RootTools;
import com.fenletor.common.Debug;
import com.fenletor.data.UnknownApiActionException;
import com.fenletor.data.UnknownPlaylistException;
import com.fenletor.data.model.Device;
import com.fenletor.download.DownloadTaskOption;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.signage.R;
import com.fenletor.signage.api.CallAPI;
import com.fenletor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kotlin.Unit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ConfigManager {
    /**
     * Each folder constant starts with File.separator, so plain concatenation builds the tree; for
     * example LOCAL_VIDEO_DIR is the external storage root followed by /signage/media/video. All
     * of these are computed once, when the class loads.
     */
    public static final String LOCAL_BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String LOCAL_SIGNAGE_ROOT_FOLDER = File.separator + "signage";
    public static final String LOCAL_SIGNAGE_ROOT_DIR = LOCAL_BASE_DIR + LOCAL_SIGNAGE_ROOT_FOLDER;
    public static final String LOCAL_PROJECT_FOLDER = File.separator + "media";
    public static final String LOCAL_PROJECT_DIR = LOCAL_SIGNAGE_ROOT_DIR + LOCAL_PROJECT_FOLDER;
    public static final String LOCAL_IMAGE_FOLDER = File.separator + "image";
    public static final String LOCAL_IMAGE_DIR = LOCAL_PROJECT_DIR + LOCAL_IMAGE_FOLDER;
    public static final String LOCAL_VIDEO_FOLDER = File.separator + "video";
    public static final String LOCAL_VIDEO_DIR = LOCAL_PROJECT_DIR + LOCAL_VIDEO_FOLDER;
    public static final String LOCAL_AUDIO_FOLDER = File.separator + "audio";
    public static final String LOCAL_AUDIO_DIR = LOCAL_PROJECT_DIR + LOCAL_AUDIO_FOLDER;
    public static final String LOCAL_DOWNLOAD_FOLDER = File.separator + "dl";
    public static final String LOCAL_DOWNLOAD_DIR = LOCAL_PROJECT_DIR + LOCAL_DOWNLOAD_FOLDER;
    public static final String LOCAL_LOG_FOLDER = File.separator + "log";
    public static final String LOCAL_LOG_DIR = LOCAL_PROJECT_DIR + LOCAL_LOG_FOLDER;
    public static final String LOCAL_CUSTION_FOLDER = File.separator + "custom";
    public static final String LOCAL_CUSTION_DIR = LOCAL_PROJECT_DIR + LOCAL_CUSTION_FOLDER;
    public static final String LOCAL_APK_FOLDER = File.separator + "apk";
    public static final String LOCAL_APK_DIR = LOCAL_PROJECT_DIR + LOCAL_APK_FOLDER;
    public static final String LOCAL_ECAT_FOLDER = File.separator + "ecat";
    public static final String LOCAL_ECAT_DIR = LOCAL_PROJECT_DIR + LOCAL_ECAT_FOLDER;
    /**
     * These two segments are not joined to any directory in this class; callers append them to a
     * base path themselves.
     */
    public static final String LOCAL_ECAT_IMAGE_FOLDER = File.separator + "image";
    public static final String LOCAL_ECAT_THUMBNAIL_FOLDER = File.separator + "thumbnail";
    /**
     * Each file name carries a leading separator, so each *_FULL_PATH is LOCAL_PROJECT_DIR
     * followed directly by the name, such as .../signage/media/config.xml.
     */
    public static final String PREF_FILE_NAME = File.separator + "pref.json";
    public static final String PREF_FULL_PATH = LOCAL_PROJECT_DIR + PREF_FILE_NAME;
    public static final String CONFIG_FILE_NAME = File.separator + "config.xml";
    public static final String CONFIG_FULL_PATH = LOCAL_PROJECT_DIR + CONFIG_FILE_NAME;
    public static final String PANEL_FILE_NAME = File.separator + "panel.xml";
    public static final String PANEL_FULL_PATH = LOCAL_PROJECT_DIR + PANEL_FILE_NAME;
    public static final String REVISION_FILE_NAME = File.separator + "revision.xml";
    public static final String REVISION_FULL_PATH = LOCAL_PROJECT_DIR + REVISION_FILE_NAME;
    public static final String REVISION2_FILE_NAME = File.separator + "revision2.xml";
    public static final String REVISION2_FULL_PATH = LOCAL_PROJECT_DIR + REVISION2_FILE_NAME;
    public static final String APK_FILE_NAME = File.separator + "goSignage.apk";

    /**
     * Used when no update URL is stored; getServerUrl appends the download folder and the project
     * folder to it.
     */
    public static final String DEF_SERVER_DOWNLOAD_URL = "http://default.url";
    public static final String DEF_SERVER_DOWNLOAD_FOLDER = File.separator + "files/signage";
    public static final String DEF_PROJECT_PATH = "media";

    /**
     * Mutable static shared by every caller, read and written only through
     * getIsFirstInitPreference and setIsFirstPreferenceInit.
     */
    public static Boolean PREF_FIRST_INIT_PREFERENCE = true;
    /**
     * Every method here reads and writes this one preferences file. setPreferenceFromFile also
     * writes entries under whatever keys the server's preference map holds, so server keys must
     * match these names to take effect.
     */
    public static final String PREF_NAME = "GoSignage";
    public static final String PREF_ONLINE = "online";
    public static final String PREF_REGISTRATION_STATUS = "registrationStatus";
    public static final String PREF_REGISTERED_ID = "registeredId";
    public static final String PREF_QUEUE_URL = "localQueueUrl";
    public static final String PREF_SERVER_DOWNLOAD_URL = "updateURL";
    public static final String PREF_SERVER_DOWNLOAD_FOLDER = "updateFolder";
    public static final String PREF_WEBVIEW_URL = "webviewURL";
    public static final String PREF_UPDATE_INTERVAL = "updateInterval";
    public static final String PREF_USE_SERVER_PREF = "useServerPref";
    public static final String PREF_USE_LOCAL_SETTINGS = "useLocalSettings";
    public static final String PREF_USE_QUEUE_URL = "useLocalQueueUrl";
    public static final String PREF_USE_LOCAL_URL = "useLocalUrl";
    public static final String PREF_IS_SELECT_PANEL = "isSelectPanel";
    public static final String PREF_USE_DEFAULT_LAYOUT = "useDefaultLayout";
    public static final String PREF_HAS_UPDATE_URL = "hasUpdateURL";
    public static final String PREF_FIRST_TIME_START = "firstTimeStart";
    public static final String PREF_REBOOT_TIME = "scheduleRebootTime";
    public static final String PREF_SCHEDULE_REBOOT = "scheduleReboot";
    public static final String PREF_AUTO_START_UP = "autoStartUp";
    public static final String PREF_USE_MQTT = "useMqtt";
    public static final String PREF_DEVICE_PASSWORD = "devicePassword";
    public static final String PREF_MQTT_BROKER_URL = "mqttBrokerUrl";
    public static final String PREF_SELECTED_LAYOUT = "selectedLayout";
    public static final String PREF_SELECTED_PANEL = "selectedPanel";
    public static final String PREF_SELECTED_CAMERA_NUMBER = "selectedCameraNumber";
    public static final String PREF_SELECTED_QUEUE_CLIENT_LAYOUT = "selectedQueueClientLayout";
    public static final String PREF_DELAY_ON_START_UP = "delayOnStartUp";
    public static final String PREF_DELAY_ON_START_UP_TIME = "delayOnStartUpTime";
    public static final String PREF_WEBVIEW_URL_LIST = "localWebviewUrls";
    public static final String PREF_DEVICE_INFO = "device";

    public static final String PREF_SELECTED_PLAYLIST = "selectedPlaylist";
    public static final String PREF_SELECTED_SHOP = "selectedShop";
    public static final String PREF_SYNC_MULTI_PANELS_START_TIME = "syncMultiplePanelsStartTime";

    public static final int DEF_UPDATE_INTERVAL = 60;
    public static final String DEF_WEBVIEW_URL = "http://www.google.com.hk";
    public static final String DEF_WEBVIEW_URL_LIST = "[]";
    public static final String DEF_MQTT_BROKER_URL = "tcp://10.0.0.96:1883";
    public static final String DEF_DEVICE_PASSWORD = "5889";
    public static final String DEF_SELECTED_LAYOUT = "3";
    public static final String DEF_SELECTED_PANEL = "0";
    public static final String DEF_REBOOT_TIME = "00:00";
    public static final String DEF_SELECTED_QUEUE_CLIENT_LAYOUT = "LANDSCAPE_A";
    public static final String DEF_SELECTED_CAMERA_NUMBER = "1";

    /**
     * Same value as Context.MODE_PRIVATE; passed to every getSharedPreferences call here.
     */
    public static final int PRIVATE_MODE = 0;

    /**
     * volatile is needed for the double-checked locking below, so that no thread sees a partly
     * built instance.
     */
    private volatile static ConfigManager instance;
    private Context context;

    /**
     * Kept only in memory and lost on restart, unlike the selected playlist saved in preferences.
     */
    private String playlistName = "";

    private final static String TAG = ConfigManager.class.getSimpleName();

    /**
     * Double-checked locking creates the instance at most once, but the context is replaced on
     * every call, so the latest caller's context serves all later reads.
     */
    public static ConfigManager newInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) instance = new ConfigManager();
            }
        }
        instance.context = context;
        return instance;
    }

    /**
     * Does not set a context; if no context-taking call ran first, the instance has a null context
     * and any preference or resource read fails.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) instance = new ConfigManager();
            }
        }
        return instance;
    }

    public static ConfigManager getInstance(Context context) {
        return newInstance(context);
    }

    public String getServerUrl() {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        String serverUrl = pref.getString(PREF_SERVER_DOWNLOAD_URL, DEF_SERVER_DOWNLOAD_URL).trim();
        String dlFolder = pref.getString(PREF_SERVER_DOWNLOAD_FOLDER, DEF_SERVER_DOWNLOAD_FOLDER);
        return String.format("%s%s%s", serverUrl, dlFolder, LOCAL_PROJECT_FOLDER);
    }

    /**
     * The same trimmed value getServerUrl starts with, but without folders; isServerUrlNotSet
     * compares it to the default resource string.
     */
    public String getServerDomain() {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        return pref.getString(PREF_SERVER_DOWNLOAD_URL, DEF_SERVER_DOWNLOAD_URL).trim();
    }

    public String getMqttBrokerURL() {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        return pref.getString(PREF_MQTT_BROKER_URL, DEF_MQTT_BROKER_URL);
    }

    /**
     * apply updates memory at once and writes to disk in the background; getLinkedPlaylist reads
     * this value back when the device has no playlist.
     */
    private void savePlaylistForOffline(String playlistName) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        pref.edit().putString(PREF_SELECTED_PLAYLIST, playlistName).apply();
    }

    /**
     * Returns an empty string when nothing was saved, which getLinkedPlaylist treats as no
     * playlist.
     */
    public String getSelectedPlaylist() {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        return pref.getString(PREF_SELECTED_PLAYLIST, "");
    }

    /**
     * Writes through the singleton field, so every reference to this class shares one name.
     */
    public void setPlaylistName(String playlistName) {
        instance.playlistName = playlistName;
    }

    public String getPlaylistName() {
        return instance.playlistName;
    }

    /**
     * Get the playlist linked to the stored device info; if it has none, fall back to the
     * playlist name stored previously
     *
     * @throws Exception
     */
    public String getLinkedPlaylist() throws Exception {
        // Order of lookup: the playlist name in the stored device record, which is also saved as
        // the offline fallback; else the saved playlist; else UnknownPlaylistException. The catch
        // rethrows unchanged, so callers see the original exception type.
        try {
            String linkedPlaylist = getInstance().getDeviceInfo().getPlaylist().getName();
            if (linkedPlaylist != null) {
                savePlaylistForOffline(linkedPlaylist);
                return linkedPlaylist;
            } else {
                String playlist = getSelectedPlaylist();
                if (!TextUtils.isEmpty(playlist)) {
                    return playlist;
                }
                throw new UnknownPlaylistException();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Parses config.xml at its fixed path and reads update_at from the first signage element. DOM
     * returns an empty string for a missing attribute, so the result is then the resource text
     * with an empty value.
     */
    public String getConfigUpdateTime() throws ParserConfigurationException, SAXException, IOException {
        File fXmlFile = new File(CONFIG_FULL_PATH);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(fXmlFile);
        doc.getDocumentElement().normalize();
        Element eElement = (Element) doc.getElementsByTagName("signage").item(0);
        return context.getString(R.string.config_update_at, eElement.getAttribute("update_at"));
    }

    /**
     * The URL check runs first, so an unchanged URL is reported even when the network is down.
     */
    public void checkServerConnection() throws Exception {
        if (isServerUrlNotSet()) {
            throw new Exception("[Download URL] has not be changed!");
        } else if (!Utils.isNetworkAvailable(context)) {
            throw new Exception("Please check the network connection!");
        }
    }

    /**
     * The comparison ignores case; the stored domain has already been trimmed by getServerDomain.
     */
    public boolean isServerUrlNotSet() {
        return getServerDomain().equalsIgnoreCase(context.getString(R.string.pref_default_updateUrl));
    }

    /**
     * Steps run in order: copy server preferences, log access to the root folder, create folders,
     * clear the download folder, configure downloads. Any exception skips the remaining steps and
     * is only logged as a warning.
     */
    public void init() {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            Boolean prefUseLocalSettings = pref.getBoolean(PREF_USE_LOCAL_SETTINGS, false);
            // With useLocalSettings on, preferences from the device record are not copied, so
            // locally edited values stay in place.
            if (prefUseLocalSettings == false)
                setPreferenceFromFile(this.context);
            File targetRootDir = new File(LOCAL_SIGNAGE_ROOT_DIR);
            if (targetRootDir.canWrite())
                Debug.write(TAG, targetRootDir.getAbsolutePath() + " can write");
            else
                Debug.write(TAG, targetRootDir.getAbsolutePath() + " cannot write");
            if (targetRootDir.canRead())
                Debug.write(TAG, targetRootDir.getAbsolutePath() + " can read");
            else
                Debug.write(TAG, targetRootDir.getAbsolutePath() + " cannot read");

            // make target folders
            String[] folderList = {LOCAL_VIDEO_DIR, LOCAL_IMAGE_DIR, LOCAL_AUDIO_DIR, LOCAL_DOWNLOAD_DIR, LOCAL_LOG_DIR, LOCAL_CUSTION_DIR, LOCAL_APK_DIR};
            for (String folder : folderList) {
                File resultFolder = new File(folder);
                // mkdirs also creates missing parents such as signage and media, and returns false
                // when the folder already exists, so a logged false on later starts is normal.
                boolean success = resultFolder.mkdirs();
                Debug.write(TAG, String.format("%s %s", folder, success));
            }

            // The signage folder inside the public Downloads directory is created on first start
            // and emptied on each later start.
            File downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + LOCAL_SIGNAGE_ROOT_FOLDER);
            if (!downloadFile.exists()) {
                boolean success = downloadFile.mkdirs();
                Debug.write(TAG, String.format("%s %s", downloadFile, success));
            } else {
                // listFiles returns null when the path is not a directory or cannot be read. Only
                // direct children are deleted; a non-empty subfolder fails to delete and is kept.
                File[] files = downloadFile.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.delete()) {
                            Log.d(TAG, "delete " + file.getAbsolutePath());
                        }
                    }
                }
            }

            Debug.write(TAG, "all folders prepared");

            // config DownloadTaskOption
            DownloadTaskOption.getInstance().setDownloadDir(LOCAL_DOWNLOAD_DIR).setProjectDir(LOCAL_PROJECT_DIR);
            // The result of the root check is not used.
            RootTools.isRootAvailable();

            Debug.write(TAG, "end config");
        } catch (Exception e) {
            Log.w(TAG, "init : " + e.toString());
        }
    }

    /**
     * Copies each entry of the stored device's preference map into SharedPreferences with a typed
     * put chosen by its runtime type; other types, such as lists or null, are skipped, except for
     * localWebviewUrls. All writes share one editor and are committed once.
     */
    public void setPreferenceFromFile(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            SharedPreferences.Editor editor = pref.edit();

            // Reads the device record through the singleton's context but writes with the context
            // passed in.
            Device device = getInstance().getDeviceInfo();
            if (device == null)
                return;

            if (device.getDevicePreference() != null) {
                for (Map.Entry<String, Object> entry : device.getDevicePreference().entrySet()) {
                    if (entry.getValue() instanceof String) {
                        editor.putString(entry.getKey(), (String) entry.getValue());
                    } else if (entry.getValue() instanceof Boolean) {
                        editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                    } else if (entry.getValue() instanceof Integer) {
                        editor.putInt(entry.getKey(), (Integer) entry.getValue());
                    } else if (entry.getValue() instanceof Double) {
                        // Gson maps JSON numbers in an Object-valued map to Double, so whole
                        // numbers arrive here as Double; intValue truncates, so 60.0 becomes 60
                        // and 2.9 becomes 2.
                        int intValue = ((Double) entry.getValue()).intValue();
                        editor.putInt(entry.getKey(), intValue);
                    }

                    // Overwrites any value put above with JSON text; for example a list holding a
                    // and b is stored as the string ["a","b"].
                    if (entry.getKey().equals("localWebviewUrls")) {
                        String webviewUrl = new Gson().toJson(entry.getValue());
                        editor.putString(entry.getKey(), webviewUrl);
                    }
                }
            }

            // Reacts only to the MQTT keys. Turning useMqtt on ends and then starts the service,
            // so a running connection is replaced; turning it off only ends it.
            SharedPreferences.OnSharedPreferenceChangeListener Mylistener =
                    (prefs, key) -> {
                        if (key.equals(ConfigManager.PREF_USE_MQTT)) {
                            if (prefs.getBoolean(key, false)) {
                                MQTTManager.getShared().endService();
                                MQTTManager.getShared().startService();
                            } else
                                MQTTManager.getShared().endService();
                        }

                        if (key.equals(ConfigManager.PREF_MQTT_BROKER_URL)) {
                            String url = prefs.getString(key, DEF_MQTT_BROKER_URL);
                            if (!url.isEmpty() && !url.startsWith("tcp://")) {
                                url = "tcp://" + url;
                                prefs.edit().putString(key, url).apply();
                            }
                            if (prefs.getBoolean(ConfigManager.PREF_USE_MQTT, false)) {
                                MQTTManager.getShared().endService();
                                MQTTManager.getShared().startService();
                            }
                        }
                    };

            // The listener is registered only around this commit, so MQTT restarts happen for MQTT
            // keys whose values this commit changes; listeners are not told about keys written
            // with unchanged values.
            pref.registerOnSharedPreferenceChangeListener(Mylistener);
            editor.commit();
            pref.unregisterOnSharedPreferenceChangeListener(Mylistener);
        } catch (Exception e) {
            Log.w(TAG, "setPreferenceFromFile : " + e.toString());
        }
    }

    /**
     * Result callback for the device request below: onSuccess carries the parsed device, onError
     * any transport, API or parsing failure.
     */
    public interface WebAPIListenerCallback {
        void onSuccess(Device device);

        void onError(Throwable throwable);
    }

    /**
     * Does not store the device; callers save it themselves. A transport error goes to onError, a
     * response without an action raises UnknownApiActionException, and a result other than success
     * (ignoring case) raises an exception with the server's message; both of these reach onError.
     */
    public void getDeviceInfo(String deviceId, String hostname, WebAPIListenerCallback webApiListener) {
        try {
            CallAPI.INSTANCE.getDevice((throwable, androidDeviceResponse) -> {

                if (throwable != null) {
                    webApiListener.onError(throwable);
                } else {
                    try {
                        if (!androidDeviceResponse.getHasAction())
                            throw new UnknownApiActionException();
                        String result = androidDeviceResponse.getResult();
                        if (result.equalsIgnoreCase("success") == false)
                            throw new Exception(androidDeviceResponse.getMsg());

                        if (webApiListener != null) {
                            webApiListener.onSuccess(androidDeviceResponse.getDevice());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (webApiListener != null) {
                            webApiListener.onError(e);
                        }
                    }
                }
                // The Kotlin callback type returns Unit, so the Java lambda has to return
                // Unit.INSTANCE.
                return Unit.INSTANCE;
            }, deviceId, hostname);
        } catch (Exception e) {
            // Covers exceptions thrown while starting the request, before any response arrives.
            e.printStackTrace();
            if (webApiListener != null)
                webApiListener.onError(e);
        }
    }

    public void saveDeviceInfo(String deviceJson) {
        // commit writes to disk before returning, so the record survives an immediate restart.
        context.getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit().putString(PREF_DEVICE_INFO, deviceJson).commit();
    }

    /**
     * Re-reads and re-parses the stored JSON on every call. With nothing saved, the empty default
     * makes Gson return null, which setPreferenceFromFile and getUseServerPreference check.
     */
    public Device getDeviceInfo() {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        return new Gson().fromJson(pref.getString(PREF_DEVICE_INFO, ""), Device.class);
    }

    /**
     * Returns false when there is no device, no preference map or no useServerPref entry;
     * otherwise returns the stored value cast to Boolean. Each getDeviceInfo call parses the JSON
     * again.
     */
    public Boolean getUseServerPreference() {
        Boolean val = false;
        Device device = getDeviceInfo();
        if (device == null) return val;
        if (device.getDevicePreference() == null) return val;
        if (getDeviceInfo().getDevicePreference().get(ConfigManager.PREF_USE_SERVER_PREF) == null)
            return val;
        return (Boolean) getDeviceInfo().getDevicePreference().get(ConfigManager.PREF_USE_SERVER_PREF);
    }

    /**
     * Stores the negation, so passing true makes getIsFirstInitPreference return false; the flag
     * is static and shared.
     */
    public void setIsFirstPreferenceInit(Boolean value) {
        ConfigManager.PREF_FIRST_INIT_PREFERENCE = !value;
    }

    public Boolean getIsFirstInitPreference() {
        return ConfigManager.PREF_FIRST_INIT_PREFERENCE;
    }

}
