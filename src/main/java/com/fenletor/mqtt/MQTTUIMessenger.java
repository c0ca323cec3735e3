/*
 * Bridges this app's screens and a bound MQTTService through Android Messengers. Outgoing requests
 * (connect, subscribe, unsubscribe, publish, periodic status) are packed into Bundles and handed
 * to the service on background threads once the binding is live. Replies from the service land in
 * IncomingHandler, which updates queue panels, runs file downloads and content syncs, edits
 * playlist times, plays sounds or reboots. Static state ties the pieces together: mContext is the
 * last context given to getInstance and is cast to Activity, mService/mIsBound gate every send,
 * and downloadAvailable allows one MQTT download at a time and is reported in each status.
 * doBindService must run before any send can finish, and doUnbindService undoes it.
 */
package com.fenletor.mqtt;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.common.Debug;
import com.fenletor.common.ResponseListener;
import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadTask;
import com.fenletor.download.SimultaneousDownloadManager;
import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.layout.image.ImageShowcase;
import com.fenletor.layout.pickup.PickupNumberDisplay;
import com.fenletor.layout.queueclient.QueueClient;
import com.fenletor.media.playback.PlayItem;
import com.fenletor.media.playback.PlaybackController;
import com.fenletor.media.playback.PlaybackManager;
import com.fenletor.registration.data.Status;
import com.fenletor.signage.PanelActivity;
import com.fenletor.signage.R;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.signage.core.ContentUpdater;
import com.fenletor.signage.core.PanelBuilder;
import com.fenletor.signage.core.SubmitLogManager;
import com.fenletor.signage.core.SyncFileManager;
import com.fenletor.signage.core.UIManager;
import com.fenletor.sound.SoundPlayerHelper;
import com.fenletor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance per process (see getInstance), but most state and the send path are static,
 * so they outlive destroy().
 */
public class MQTTUIMessenger {

    private static final String TAG = MQTTUIMessenger.class.getSimpleName();

    /**
     * The same action string builds the alarm's PendingIntent and the receiver's IntentFilter in
     * setIntervalPing; the two must match for pings to be delivered.
     */
    public static final String ACTION_INTERVAL_PING = "com.fenletor.signage.MQTT_INTERVAL_PING";

    /**
     * Created lazily by getInstance and cleared by destroy, after which the next getInstance
     * builds a fresh object with no alarm, pending intent or receiver.
     */
    private volatile static MQTTUIMessenger instance = null;
    /**
     * Numeric action codes are compared with Message.what in IncomingHandler.handleMessage;
     * outgoing requests use the separate small codes 1 to 6 passed to sendMessageThread and the
     * binding code.
     */
    public static final int MQTT_ACTION_LINK_TABLE = 1;
    public static final int MQTT_ACTION_UNLINK_TABLE = 2;
    public static final int MQTT_ACTION_UPDATE_MENU = 3;
    public static final int MQTT_ACTION_UPDATE_APP = 4;
    public static final int MQTT_ACTION_REBOOT = 5;
    public static final int MQTT_ACTION_DISPLAY_QUEUE = 6; // for queue app
    /**
     * Equals -MQTT_ACTION_DISPLAY_QUEUE, which is the form the handler's first case uses for the
     * success or fail reply to a display-queue call.
     */
    public static final int MQTT_ACTION_REPLY_DISPLAY_QUEUE = -6; // for queue app
    public static final int MQTT_ACTION_DOWNLOAD_FILE = 7;

    public static final int MQTT_ACTION_TIME_INTERVAL_REQUEST = 8;
    public static final int MQTT_ACTION_TIME_INTERVAL_CHANGE = 9;
    public static final int MQTT_ACTION_SYNC_FILE = 10;
    public static final int MQTT_ACTION_SHOW_INFO = 11;
    public static final int MQTT_ACTION_CHANGE_TIME = 13;
    public static final int MQTT_ACTION_SUFFICIENT_TABLE_INDEX = 14; // for queue app
    public static final int MQTT_ACTION_PRINT_FINISH = 15; // for queue app
    public static final int MQTT_ACTION_PRINT_FAILURE = 16; // for queue app
    public static final int MQTT_ACTION_PLAY_SOUND_ACTION_INDEX = 17; // for queue app

    /**
     * Queue-client display codes sit apart from the 1 to 17 range and are matched by their own
     * cases near the end of handleMessage.
     */
    public static final int MQTT_ACTION_SERVICE_DISABLED_DISPLAY = 124; // for queue app
    public static final int MQTT_ACTION_BREAK_TIME_DISPLAY = 125; // for queue app
    /**
     * Text action names that sit alongside the numeric codes above.
     */
    public static final String MQTT_MSG_ACTION_REBOOT = "reboot";
    public static final String MQTT_MSG_ACTION_SHOW_INFO = "showInfo";
    public static final String MQTT_MSG_ACTION_DISPLAY_QUEUE = "displayQueue";
    public static final String MQTT_MSG_ACTION_DOWNLOAD_FILE = "downloadFile";
    public static final String MQTT_MSG_ACTION_TIME_INTERVAL_REQUEST = "timeIntervalRequest";
    public static final String MQTT_MSG_ACTION_TIME_INTERVAL_CHANGE = "timeIntervalChange";
    public static final String MQTT_MSG_ACTION_SYNC_FILE = "syncFile";
    public static final String MQTT_MSG_ACTION_UPDATE_APP = "updateApp";
    public static final String MQTT_MSG_ACTION_UPDATE_CONFIG = "updateConfig";
    public static final String MQTT_MSG_ACTION_CHANGE_TIME = "changeTime";
    public static final String MQTT_MSG_ACTION_UPDATE_MENU = "updateMenu";
    public static final String MQTT_MSG_ACTION_SYNC_RULE = "syncRule";

    public static final String MQTT_MSG_ACTION_SUFFICIENT_TABLE_MODE = "sufficientTableMode"; // for queue app
    public static final String MQTT_ACTION_PLAY_SOUND_ACTION_NAME = "playSound"; // for queue app

    public static final String MQTT_MSG_ACTION_SERVICE_DISABLED_DISPLAY = "serviceDisabled"; // for queue app
    public static final String MQTT_MSG_ACTION_BREAK_TIME_DISPLAY = "breakTimeEnabled"; // for queue app

    /**
     * Bundle key the play-sound case reads the ticket number from.
     */
    public static final String MQTT_TICKET_NUMBER_FOR_PLAY_SOUND = "fullTicketNo"; // for play sound

    /**
     * Overwritten by every getInstance call, even when the instance already exists. The handler,
     * listeners and overlay code cast it to Activity, so the last caller must be an Activity.
     */
    private static Context mContext;

    /**
     * Overlay views are created by toggleDownloadInfo and removed from the group by the download
     * and post-sync listeners once a download ends.
     */
    static TextView downloadFileTextView = null;
    static ViewGroup downloadFileViewGroup = null;

    /**
     * Repeat period in milliseconds for the status alarm (30000 ms = one ping every 30 s). It is
     * read only when setIntervalPing runs, so a change takes effect at the next bind.
     */
    public static int pingInterval = 30000;

    /**
     * Kept as fields so setIntervalPing can cancel an earlier alarm and doUnbindService can
     * unregister the receiver.
     */
    AlarmManager am;
    PendingIntent pi;
    BroadcastReceiver receiver;

    public void showDownloadInfo() {
        toggleDownloadInfo(mContext);
    }

    /**
     * Shows or hides the download overlay. It builds a new "Rule Apply..." label at the
     * bottom-right of the R.id.bg group only when layout info is enabled and a download is running
     * (downloadAvailable false). Otherwise it just hides any existing label. Any exception, for
     * example a context that is not an Activity, is swallowed.
     */
    public static void toggleDownloadInfo(Context context) {
        try {
            if (Debug.isShowLayoutInfo() && !downloadAvailable) {

                downloadFileViewGroup = (ViewGroup) ((Activity) context).findViewById(R.id.bg);
                downloadFileTextView = new TextView(context);
                downloadFileTextView.setText("Rule Apply...");
                downloadFileTextView.setTextSize(20);
                // ARGB colour with alpha 0x88, so the dark background is partly see-through over
                // the content.
                downloadFileTextView.setBackgroundColor(0x88333333);
                downloadFileTextView.setTextColor(Color.WHITE);
                downloadFileTextView.setVisibility(View.VISIBLE);

                // The group is null when the current activity has no view with id bg, and then the
                // label is never attached.
                if (downloadFileViewGroup != null && downloadFileTextView != null) {
                    RelativeLayout.LayoutParams layoutParamsControl = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsControl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParamsControl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    downloadFileViewGroup.addView(downloadFileTextView, layoutParamsControl);
                }
            } else {
                if (downloadFileTextView != null)
                    downloadFileTextView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * No locking around the null check. mContext is replaced on every call, so the handler always
     * acts on the most recent caller.
     */
    public static MQTTUIMessenger getInstance(Context context) {
        if (instance == null) {
            instance = new MQTTUIMessenger();

        }

        mContext = context;
        return instance;
    }

    /**
     * Only drops the singleton reference. Unbinding the service and unregistering the ping
     * receiver are left to doUnbindService.
     */
    public void destroy() {
        instance = null;
    }

    /**
     * Shorthand overloads fill in empty action and detail strings.
     */
    public static void publishStatus() {
        publishStatus("");
    }

    public static void publishStatus(String action) {
        publishStatus(action, "");
    }

    /**
     * Builds the status JSON and publishes it asynchronously with send code 5, the same code
     * publishToBroker uses. Example: publishStatus("mqttDownloadStart") while a download runs
     * sends {"ip":<local ip>,"action":"mqttDownloadStart","detail":"","available":false}.
     */
    public static void publishStatus(String action, String detail) {
        Bundle msg = new Bundle();
        // Every status goes to this fixed topic. Unlike publishToBroker, no replyWhat key is added
        // to the Bundle.
        msg.putString("topic", "wo/gs/shopManage/");

        try {
            JSONObject json = new JSONObject();
            json.put("ip", Utils.getLocalIpAddress());
            json.put("action", action);
            json.put("detail", detail);
            json.put("available",  downloadAvailable);

            msg.putString("message", json.toString());

            Log.d(TAG, "message " + json.toString());

            sendMessageThread(5, msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Publishes the status now and then repeatedly through an alarm broadcast.
    private void setIntervalPing() {
        // Sends one status at once so the broker sees the device before the first alarm fires.
        publishStatus();

        // A new receiver replaces the field on each call; it republishes the status on every alarm
        // broadcast.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                publishStatus();
            }
        };

        // Cancelling the previous alarm first keeps repeated calls from stacking several repeating
        // alarms. pi is reused, and FLAG_UPDATE_CURRENT with request code 1001 keeps a single
        // matching PendingIntent.
        if (am != null && pi != null) {
            am.cancel(pi);
        }
        if (pi == null) {
            pi = PendingIntent.getBroadcast(mContext, 1001, new Intent(ACTION_INTERVAL_PING),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Calendar now = Calendar.getInstance();
        // The first trigger is now, then one every pingInterval ms. RTC_WAKEUP wakes the device to
        // deliver it, and since API 19 repeating alarms are inexact, so pings may drift.
        am.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pingInterval, pi);
        // Dynamic registration ties delivery to mContext; doUnbindService unregisters it through
        // the same context.
        mContext.registerReceiver(receiver, new IntentFilter(ACTION_INTERVAL_PING));
    }

    /**
     * Send code 6 with an empty Bundle asks the service to connect.
     */
    public void ConnectToBroker() {
        Bundle msg = new Bundle();
        sendMessageThread(6, msg);
    }
    /**
     * Records the topics in MQTTTopicFactory before queueing send code 3. The factory list is
     * updated at once, even though the service receives the request only after binding.
     */
    public void subscribeToBroker(String[] topic) {
        MQTTTopicFactory.getInstance(mContext).appendTopic(topic);

        Bundle msg = new Bundle();
        msg.putStringArray("topic", topic);
        sendMessageThread(3, msg);
    }

    /**
     * Mirror of subscribeToBroker: removes the topics from MQTTTopicFactory, then queues send code
     * 4.
     */
    public void unsubscribeToBroker(String[] topic) {
        MQTTTopicFactory.getInstance(mContext).removeTopic(topic);

        Bundle msg = new Bundle();
        msg.putStringArray("topic", topic);
        sendMessageThread(4, msg);
    }

    public void publishToBroker(String topic, String message) {
        publishToBroker(topic, message, 0);
    }

    /**
     * replyWhat travels to the service with the publish; the short overload passes 0.
     */
    public void publishToBroker(String topic, String message, int replyWhat) {
        Bundle msg = new Bundle();
        msg.putString("topic", topic);
        msg.putString("message", message);
        msg.putInt("replyWhat", replyWhat);

        sendMessageThread(5, msg);
    }



    /**
     * Each request gets its own thread because sendMessageToService may block until the service is
     * bound; calling it from the main thread would freeze the UI and also stop the connection
     * callback that ends the wait.
     */
    private static void sendMessageThread(final int message, final Bundle data) {


        new Thread(new Runnable() {
            public void run() {
                sendMessageToService(message, data);
            }
        }).start();
    }

    /**
     * Static synchronized, so only one thread at a time waits or sends. Queued requests therefore
     * reach the service in the order threads take the lock, which need not match call order. It
     * polls every 100 ms, logging the Bundle each time, until onServiceConnected has set mService
     * while mIsBound is true. Until then, callers' threads stay blocked.
     */
    private static synchronized void sendMessageToService(int message, Bundle data) {

        // Wait until the service is bound.
        while (!mIsBound || mService == null) {
            Log.d(TAG, data.toString());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Checks the binding again after the wait, since the disconnect callback can clear these
        // fields on another thread.
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, message);

                    // replyTo carries mMessenger so the service's answers reach IncomingHandler.
                    msg.replyTo = mMessenger;
                    msg.setData(data);
                    // A RemoteException is swallowed, so that request is dropped without a retry.
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }
        }
    }



    /**
     * mIsBound turns true as soon as bindService is called, before the connection exists. mService
     * is set only in onServiceConnected, so it is mService that really holds senders back.
     */
    static boolean mIsBound;
    static Messenger mService = null;
    /**
     * new Handler() without a Looper uses the looper of the thread that creates it, which here is
     * the thread that first initializes this class. That thread must have a Looper, normally the
     * main thread, and handleMessage runs there.
     */
    final static Messenger mMessenger = new Messenger(new IncomingHandler());

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mService = new Messenger(service);

            Log.d(TAG, "Attached.");


            try {
                // Code 1 with replyTo is the first message the service receives from this side. It
                // hands over mMessenger before any queued request goes out.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even
                // do anything with it; we can count on soon being
                // disconnected (and then reconnected if it can be restarted)
                // so there is no need to do anything here.
            }


        }

        // Clearing both fields makes later sender threads wait again until a new connection sets
        // mService and a new doBindService sets mIsBound.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;
            mIsBound = false;
            Log.d(TAG, "Disconnected.");
        }
    };

    /**
     * BIND_AUTO_CREATE starts MQTTService if it is not already running. The status ping starts
     * only when the "useMqtt" flag in the "GoSignage" preferences is true; it defaults to false.
     */
    public void doBindService() {
        Log.d(TAG, "Binding.");
        mContext.bindService(new Intent(mContext, MQTTService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        boolean useMqtt = mContext.getSharedPreferences("GoSignage", Context.MODE_PRIVATE)
                .getBoolean("useMqtt", false);
        if (useMqtt) {
            setIntervalPing();
        }
    }

    /**
     * Sends code 2 with replyTo, the counterpart of code 1 sent on connect, before unbinding. The
     * receiver check below runs even when the service was never bound.
     */
    public void doUnbindService() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // Nothing to do if the service has crashed.
                }
            }
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
        // receiver is set only by setIntervalPing, so it stays null when useMqtt was false.
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        Log.d(TAG, "Unbinding.");
    }

    /**
     * True while no MQTT download runs. The download case sets it false on start and back to true
     * when there are no files, or when the post-sync task succeeds, fails or is cancelled. Every
     * status carries it as "available".
     */
    public static boolean downloadAvailable = true;

    static class IncomingHandler extends Handler {



        /**
         * Each incoming message first adds window flags that turn the screen on, show over the
         * lock screen and dismiss the keyguard, so any reply from the service wakes the display.
         * This cast is not guarded, so mContext must be an Activity here.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


            switch (msg.what) {
                // Reply to a display-queue call: on a false "status" each queue panel shows its
                // last input number again. A true status changes nothing.
                case -MQTT_ACTION_DISPLAY_QUEUE: // SUCCESS or FAIL
                    Boolean calledSuccess = msg.getData().getBoolean("status");

                    if (!calledSuccess) {
                        if (mContext instanceof PanelActivity) {
                            // Observers registered under LayoutType.QUEUE are cast to
                            // PickupNumberDisplay.
                            ArrayList<BaseLayout> panels = PanelBuilder.getInstance((Activity) mContext)
                                    .getObservers(LayoutType.QUEUE);
                            for (BaseLayout panel : panels) {
                                PickupNumberDisplay queueDisplay = (PickupNumberDisplay) panel;
                                queueDisplay.showNumber(queueDisplay.getLastInputNumber());

                            }

                        }
                    }

                    break;
                // Replaces each queue panel's number list, then shows callNumber when it is
                // non-empty, or the panel's default number otherwise.
                case MQTT_ACTION_DISPLAY_QUEUE:
                    ArrayList<String> items = msg.getData().getStringArrayList("numbers");
                    String callNumber = msg.getData().getString("callNumber");

                    if (mContext instanceof PanelActivity) {
                        ArrayList<BaseLayout> panels = PanelBuilder.getInstance((Activity) mContext)
                                .getObservers(LayoutType.QUEUE);
                        for (BaseLayout panel : panels) {
                            PickupNumberDisplay queueDisplay = (PickupNumberDisplay) panel;
                            queueDisplay.setNumberList(items);
                            if (!callNumber.isEmpty()) {
                                queueDisplay.showNumber(callNumber);
                            } else {
                                queueDisplay.showNumber();

                            }


                        }
                    }
                    break;


                // The download request is logged and announced before the availability check, so
                // even a request that is refused shows up as "mqttDownloadRequest".
                case MQTT_ACTION_DOWNLOAD_FILE:
                    ArrayList<String> files = msg.getData().getStringArrayList("files");

                    SubmitLogManager.getInstance(mContext).init()
                            .setAction("mqttDownloadRequest")
                            .setDetail(Arrays.toString(files.toArray(new String[files.size()]))).start();

                    publishStatus("mqttDownloadRequest", Arrays.toString(files.toArray(new String[files.size()])));

                    //  Check if available to download.
                    if (downloadAvailable) {
                        // Cleared before any work so a second request arriving meanwhile takes the
                        // "Previous download not finish." branch.
                        downloadAvailable = false;


                        //  Send MQTT Notify download start.
                        publishStatus("mqttDownloadStart");
                        SubmitLogManager.getInstance(mContext).init()
                                .setAction("mqttDownloadStart").start();


                        // Check if files is exist in parse file.
                        ContentUpdater contentUpdater = new ContentUpdater(mContext);
                        String[] existFileList = contentUpdater.getFullList();

                        ArrayList<String> downloadFiles = new ArrayList<>();
                        ArrayList<DownloadTask> downloadTaskList = new ArrayList<>();

                        for (String requestFile : files) {
                            File request = new File(requestFile);
                            for (String existFile : existFileList) {
                                File file = new File(existFile);
                                if (file.getName().equals(request.getName())) {
                                    if (!downloadFiles.contains(Uri.parse(existFile).getPath())) {
                                        DownloadTask downloadTask = new DownloadTask(requestFile,
                                                File.separator + request.getParentFile().getName());
                                        downloadTaskList.add(downloadTask);
                                        downloadFiles.add(Uri.parse(existFile).getPath());
                                    }
                                }
                            }
                        }

                        // downloadAvailable is already false here, so toggleDownloadInfo builds
                        // the overlay instead of hiding it.
                        if (downloadTaskList.size() > 0) {

                            toggleDownloadInfo(mContext);
                            SyncFileManager fileManager = SyncFileManager.getInstance(mContext);

                            // The matched local paths are stored on the shared SyncFileManager and
                            // handed to PostSyncTask, which runs after the download.
                            fileManager.downloadList = downloadFiles.toArray(new String[downloadFiles.size()]);

                            final SyncFileManager.PostSyncTask postSyncTask = Objects.requireNonNull(fileManager)
                                .new PostSyncTask(mContext, fileManager.downloadList);
                            // Post-sync outcome ends the download cycle. Success resets the flag,
                            // and calling toggleDownloadInfo now takes its hide branch. It also
                            // restarts each ImageShowcase so the new files are shown, removes the
                            // overlay and reports "mqttDownloadComplete". Failure and cancel only
                            // remove the overlay and reset the flag.
                            postSyncTask.setResponseListener(new ResponseListener() {
                                public void responseSuccessfully() {
                                    downloadAvailable = true;
                                    toggleDownloadInfo(mContext);
                                   for (PlaybackController controller : PlaybackManager.getInstance().getPlaybackControllers().values()) {
                                        if (controller.getMediaObject() instanceof ImageShowcase) {
                                            ((ImageShowcase)controller.getMediaObject()).restart();
                                        }
                                    }

                                    if (downloadFileViewGroup != null && downloadFileTextView != null)
                                        downloadFileViewGroup.removeView(downloadFileTextView);

                                    SubmitLogManager.getInstance(mContext).init()
                                    .setAction("mqttDownloadComplete")
                                    .setDetail(Arrays.toString(downloadFiles.toArray(new String[downloadFiles.size()]))).start();

                                    publishStatus("mqttDownloadComplete",
                                            Arrays.toString(downloadFiles.toArray(new String[downloadFiles.size()])));

                                }
                                public void responseFailed(String note) {
                                    if (downloadFileViewGroup != null && downloadFileTextView != null)
                                        downloadFileViewGroup.removeView(downloadFileTextView);
                                    downloadAvailable = true;
                                }
                                public void onCancelled() {
                                    if (downloadFileViewGroup != null && downloadFileTextView != null)
                                        downloadFileViewGroup.removeView(downloadFileTextView);
                                    downloadAvailable = true;
                                }

                            });

                            //  Start download notify if download success, update parse file system
                            SimultaneousDownloadManager downloadManager =
                                    SimultaneousDownloadManager.getInstance(mContext);
                            downloadManager.setDownloadTasks(downloadTaskList.toArray(new DownloadTask[downloadTaskList.size()]));
                            downloadManager.setShowProgress(false);
                            downloadManager.setDownloadSubPath(ConfigManager.LOCAL_SIGNAGE_ROOT_FOLDER);
                            // PostSyncTask runs after the download in every outcome, so
                            // downloadAvailable is always reset through its listener. Failure and
                            // cancel also log and publish their status first.
                            downloadManager.setResponseListener(new ResponseListener() {
                                @Override
                                public void responseSuccessfully() {
                                    postSyncTask.execute();
                                }
                                @Override
                                public void responseFailed(String note) {
                                    postSyncTask.execute();
                                    SubmitLogManager.getInstance(mContext).init()
                                            .setAction("mqttDownloadFailed").start();
                                    publishStatus("mqttDownloadFailed");
                                }

                                @Override
                                public void onCancelled() {
                                    postSyncTask.execute();
                                    SubmitLogManager.getInstance(mContext).init()
                                            .setAction("mqttDownloadAborted").start();
                                    publishStatus("mqttDownloadAborted");
                                }
                            });
                            // Progress and per-file finish are ignored; each per-file failure is
                            // logged and published with its message.
                            downloadManager.setDownloadProgressListener(new
                                    DownloadFileTask.DownloadProgressListener() {
                                @Override
                                public void OnProgress(int mID, int progress) {

                                }
                                @Override
                                public void OnFinish(final int mID) {

                                }
                                @Override
                                public void OnFail(final String msg) {
                                    SubmitLogManager.getInstance(mContext).init()
                                            .setAction("mqttDownloadFailed")
                                            .setDetail(msg).start();
                                    publishStatus("mqttDownloadFailed", msg);

                                }
                            });


                            // Downloads start only when init() returns true.
                            if (downloadManager.init()) downloadManager.start();
                        } else {
                            //  No download file list, change status
                            downloadAvailable = true;
                            SubmitLogManager.getInstance(mContext).init()
                                    .setAction("mqttDownloadAborted")
                                    .setDetail("No file need to download.").start();
                            publishStatus("mqttDownloadAborted", "No file need to download.");
                        }
                    } else {
                        // Another download still holds the flag, so this request is refused and
                        // reported.
                        SubmitLogManager.getInstance(mContext).init()
                                .setAction("mqttDownloadAborted")
                                .setDetail("Previous download not finish.").start();
                        publishStatus("mqttDownloadAborted", "Previous download not finish.");
                    }

                    break;
                case MQTT_ACTION_UPDATE_APP:

                    // Passes true as the second argument of the update check.
                    UIManager.checkApplicationUpdate(mContext, true);

                    break;
                case MQTT_ACTION_REBOOT:

                    Utils.rebootDevice();

                    break;
                // Sync-file and update-menu share one path; only sync-file deletes the stored
                // revision info file first, so the sync starts without it.
                case MQTT_ACTION_SYNC_FILE:
                case MQTT_ACTION_UPDATE_MENU:

                    //  Delete revision info file.
                    if (msg.what == MQTT_ACTION_SYNC_FILE) {
                        File targetFile = new File(ConfigManager.REVISION_FULL_PATH);    //  Parse file info
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                    }

                    SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
                    syncFileManager.setShowProgress(true);
                    // Each outcome publishes a status, then restarts PanelActivity by finishing it
                    // and starting it again. On failure or unchanged files it restarts only if no
                    // content is playing. Completion, removal of unused files and an inactive
                    // device always restart. OnRemoveUnused reports "fileUnchange" and deletes the
                    // listed files first.
                    syncFileManager.setOnSynchronizedListener(new SyncFileManager.OnSynchronizedListener() {
                        @Override
                        public void OnFail(String msg) {
                            publishStatus("updateFail", msg);
                            if (!PanelBuilder.getInstance((Activity) mContext).isContentPlaying()) {
                                Intent intent = new Intent(mContext, PanelActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                ((Activity) mContext).finish();
                                mContext.startActivity(intent);
                            }

                        }
                        @Override
                        public void OnCompletion(boolean configUpdated) {
                            publishStatus("updateSuccess");
                            Intent intent = new Intent(mContext, PanelActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            ((Activity) mContext).finish();
                            mContext.startActivity(intent);
                        }
                        @Override
                        public void OnFileUnchange() {
                            publishStatus("fileUnchange");
                            if (!PanelBuilder.getInstance((Activity) mContext).isContentPlaying()) {
                                Intent intent = new Intent(mContext, PanelActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                ((Activity) mContext).finish();
                                mContext.startActivity(intent);
                            }
                        }

                        @Override
                        public void OnRemoveUnused(String[] removeList) {
                            publishStatus("fileUnchange");

                            if (removeList != null && removeList.length > 0) {
                                Utils.removeFiles(removeList);
                            }

                            Intent intent = new Intent(mContext, PanelActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            ((Activity) mContext).finish();
                            mContext.startActivity(intent);
                        }

                        @Override
                        public void OnDeviceNotActive(Status status) {
                            publishStatus("deviceNotActive");
                            Intent intent = new Intent(mContext, PanelActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            ((Activity) mContext).finish();
                            mContext.startActivity(intent);

                        }
                    });


                    syncFileManager.start();

                break;
                // Every play item whose start or end equals "org" gets "target" instead. Example:
                // org "09:00", target "10:00" turns an item 09:00–12:00 into 10:00–12:00. An
                // ImageShowcase controller restarts once per matching item, so several matches
                // restart it several times.
                case MQTT_ACTION_TIME_INTERVAL_CHANGE:

                    String timekey = msg.getData().getString("timekey");
                    String orgTime = msg.getData().getString("org");
                    String targetTime = msg.getData().getString("target");

                    for (PlaybackController controller : PlaybackManager.getInstance().getPlaybackControllers().values()) {
                        for (PlayItem playItem : controller.getPlayList()) {
                            boolean matched = playItem.getStartTime().equals(orgTime) || playItem.getEndTime().equals(orgTime);
                            if (playItem.getStartTime().equals(orgTime)) {
                                playItem.setStartTime(targetTime);
                            }
                            if (playItem.getEndTime().equals(orgTime)) {
                                playItem.setEndTime(targetTime);
                            }

                            if (matched) {
                                if (controller.getMediaObject() instanceof ImageShowcase) {
                                    ((ImageShowcase)controller.getMediaObject()).restart();
                                }
                            }
                        }

                    }

                    // After the edit, the updated distinct time list is published with the
                    // incoming timekey and action "timeIntervalUpdated".
                    Bundle timeKeyMessage = new Bundle();
                    timeKeyMessage.putString("topic", "wo/gs/shopManage/");

                    // Collects start and end times in first-seen order and skips repeats. Example:
                    // items 10:00–12:00 and 12:00–14:00 give ["10:00","12:00","14:00"].
                    ArrayList<String> tempTimes = new ArrayList<>();
                    for (PlaybackController controller : PlaybackManager.getInstance().getPlaybackControllers().values()) {
                        for (PlayItem item : controller.getPlayList()) {
                            if (!tempTimes.contains(item.getStartTime())) {
                                tempTimes.add(item.getStartTime());
                            }
                            if (!tempTimes.contains(item.getEndTime())) {
                                tempTimes.add(item.getEndTime());
                            }
                        }
                    }

                    try {
                        JSONObject json = new JSONObject();
                        JSONArray jsonArray = new JSONArray(tempTimes);
                        json.put("timeList", jsonArray);
                        json.put("ip", Utils.getLocalIpAddress());
                        json.put("timeKey", timekey);
                        json.put("action", "timeIntervalUpdated");

                        timeKeyMessage.putString("message", json.toString());

                        Log.d(TAG, "message " + json.toString());

                        sendMessageThread(5, timeKeyMessage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // Same time list as above but nothing is changed; it is published as
                // "commitPlayListTime" with the request's timekey.
                case MQTT_ACTION_TIME_INTERVAL_REQUEST:

                    timekey = msg.getData().getString("timekey");

                    ArrayList<String> tmpTimes = new ArrayList<>();

                    for (PlaybackController controller : PlaybackManager.getInstance().getPlaybackControllers().values()) {
                        for (PlayItem item : controller.getPlayList()) {
                            if (!tmpTimes.contains(item.getStartTime())) {
                                tmpTimes.add(item.getStartTime());
                            }
                            if (!tmpTimes.contains(item.getEndTime())) {
                                tmpTimes.add(item.getEndTime());
                            }
                        }
                    }

                    Bundle timekeyMessage = new Bundle();
                    timekeyMessage.putString("topic", "wo/gs/shopManage/");

                    try {
                        JSONObject json = new JSONObject();
                        JSONArray jsonArray = new JSONArray(tmpTimes);
                        json.put("timeList", jsonArray);
                        json.put("ip", Utils.getLocalIpAddress());
                        json.put("timeKey", timekey);
                        json.put("action", "commitPlayListTime");

                        timekeyMessage.putString("message", json.toString());

                        Log.d(TAG, "message " + json.toString());

                        sendMessageThread(5, timekeyMessage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case MQTT_ACTION_PLAY_SOUND_ACTION_INDEX:
                    // A missing key yields "", so only a non-empty ticket number is played.
                    String ticket_call_no = msg.getData().getString(MQTT_TICKET_NUMBER_FOR_PLAY_SOUND, "");
                    Log.d(TAG, "ticket_call_no == " + ticket_call_no);
                    if (null != ticket_call_no && ticket_call_no.length() > 0) {
                        SoundPlayerHelper.getInstance().playSound(ticket_call_no);
                    }
                    break;
                case MQTT_ACTION_SHOW_INFO:

                    UIManager.showInfo(mContext);

                    break;

                case MQTT_ACTION_CHANGE_TIME:

                    // The new mark-up time is stored first, so restarted layouts read it. Every
                    // controller whose media object is non-null is then restarted as a BaseLayout.
                    String time = msg.getData().getString("time");
                    PlaybackManager.getInstance().setMarkUpTime(time);
                    for (PlaybackController controller : PlaybackManager.getInstance().getPlaybackControllers().values()) {
                        if (controller.getMediaObject() != null) {
                            ((BaseLayout) controller.getMediaObject()).restart();
                        }
                    }
                    break;

                case MQTT_ACTION_SUFFICIENT_TABLE_INDEX: // for queue

                    if (mContext instanceof PanelActivity) {
                        ArrayList<BaseLayout> panels = PanelBuilder.getInstance((Activity) mContext)
                                .getObservers(LayoutType.QUEUECLIENT);
                        for (BaseLayout panel : panels) {
                            QueueClient queueClient = (QueueClient)panel;
                            // A "force" key sets the sufficient-table mode to its value; without
                            // it the mode is toggled on each queue client.
                            if (msg.getData().keySet().contains("force")) {
                                queueClient.toggleSufficientTableMode(msg.getData().getBoolean("force"));
                            } else {
                                queueClient.toggleSufficientTableMode();
                            }

                        }
                    }



                    break;

                // Print finish and print failure both stop each queue client's print timeout
                // timer, passing true for finish and false for failure.
                case MQTT_ACTION_PRINT_FINISH: // for queue
                    if (mContext instanceof PanelActivity) {
                        ArrayList<BaseLayout> panels = PanelBuilder.getInstance((Activity) mContext)
                                .getObservers(LayoutType.QUEUECLIENT);
                        for (BaseLayout panel : panels) {
                            QueueClient queueClient = (QueueClient)panel;
                            queueClient.stopPrintTimeoutTimer(true);
                        }
                    }

                    break;

                case MQTT_ACTION_PRINT_FAILURE: // for queue
                    if (mContext instanceof PanelActivity) {
                        ArrayList<BaseLayout> panels = PanelBuilder.getInstance((Activity) mContext)
                                .getObservers(LayoutType.QUEUECLIENT);
                        for (BaseLayout panel : panels) {
                            QueueClient queueClient = (QueueClient)panel;
                            queueClient.stopPrintTimeoutTimer(false);
                        }
                    }

                    break;
                    
                case MQTT_ACTION_SERVICE_DISABLED_DISPLAY: // for queue
                    if (mContext instanceof PanelActivity) {
                        ArrayList<BaseLayout> panels = PanelBuilder.getInstance((Activity) mContext)
                                .getObservers(LayoutType.QUEUECLIENT);
                        for (BaseLayout panel : panels) {
                            QueueClient queueClient = (QueueClient)panel;
                            // The flag is inverted. "service" true hides the disabled display,
                            // while false or a missing key shows it.
                            queueClient.toggleServiceDisabledDisplay(!msg.getData().getBoolean(
                                    "service", false));

                        }
                    }

                    break;

                case MQTT_ACTION_BREAK_TIME_DISPLAY: // for queue
                    if (mContext instanceof PanelActivity) {
                        ArrayList<BaseLayout> panels = PanelBuilder.getInstance((Activity) mContext)
                                .getObservers(LayoutType.QUEUECLIENT);
                        for (BaseLayout panel : panels) {
                            QueueClient queueClient = (QueueClient)panel;
                            // "breakTime" is passed straight through; a missing key turns the
                            // break-time display off.
                            queueClient.toggleBreakTimeDisplay(msg.getData().getBoolean(
                                    "breakTime", false));

                        }
                    }

                    break;

                // Codes without a case, such as MQTT_ACTION_LINK_TABLE and
                // MQTT_ACTION_UNLINK_TABLE, do nothing beyond the window flags set above.
                default:
                    break;

            }
        }
    }
}
