/*
 * Starts a queue client layout by creating local folders, fetching two server configurations in
 * parallel, and tallying their results on a main-thread Handler. When both succeed it downloads
 * the logos, then shows a QueueFragment and may start the sound player. If either fails, it shows
 * the fragment in failure mode and calls build again 30 seconds later. The public toggle methods
 * forward state to the current fragment and do nothing until one exists.
 */
package com.fenletor.layout.queueclient;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fenletor.common.Listener;
import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.layout.queueclient.model.BuildInfo;
import com.fenletor.layout.queueclient.model.ClientLayout;
import com.fenletor.layout.queueclient.model.LogoUpdater;
import com.fenletor.layout.queueclient.model.QueueConfig;
import com.fenletor.layout.queueclient.view.QueueFragment;
import com.fenletor.sound.SoundPlayerHelper;

import io.github.g00fy2.versioncompare.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class QueueClient extends BaseLayout {
    private static final String TAG = QueueClient.class.getSimpleName();
    /**
     * Local paths are joined with plain separators, e.g. LOCAL_DOWNLOAD_DIR is the external
     * storage root followed by /goQueue/dl.
     */
    public static final String LOCAL_BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String LOCAL_PROJECT_FOLDER = File.separator + "goQueue";
    public static final String LOCAL_PROJECT_DIR = LOCAL_BASE_DIR + LOCAL_PROJECT_FOLDER;
    public static final String LOCAL_DOWNLOAD_FOLDER = File.separator + "dl";
    public static final String LOCAL_DOWNLOAD_DIR = LOCAL_PROJECT_DIR + LOCAL_DOWNLOAD_FOLDER;
    /**
     * Remote names hold only a leading separator and a folder name, not a host.
     */
    public static final String REMOTE_IMAGE_FOLDER = File.separator + "images";
    public static final String REMOTE_IMAGE_FOLDER_V3 = File.separator + "conf-images";
    public static final String IMAGE_LOGO_RECEIPT = File.separator + "logo_receipt.png";
    public static final String IMAGE_LOGO_RECEIPT_DIR = LOCAL_PROJECT_DIR + IMAGE_LOGO_RECEIPT;
    public static final String IMAGE_LOGO_MAIN = File.separator + "logo_main.png";
    public static final String IMAGE_LOGO_MAIN_DIR = LOCAL_PROJECT_DIR + IMAGE_LOGO_MAIN;
    public static final String IMAGE_LOGO_SQUARE= File.separator + "logo_square.png";
    public static final String IMAGE_LOGO_SQUARE_DIR = LOCAL_PROJECT_DIR + IMAGE_LOGO_SQUARE;
    public static final String IMAGE_BACKGROUND= File.separator + "background.png";
    public static final String IMAGE_BACKGROUND_DIR = LOCAL_PROJECT_DIR + IMAGE_BACKGROUND;

    private String serverDomain = "";
    private String version = "2.0.0";
    /**
     * Passed to the fragment inside BuildInfo each time it is built.
     */
    private ClientLayout layout = ClientLayout.LANDSCAPE_A;

    private QueueFragment fragment;
    private ArrayList<String> messagesList;

    /**
     * Handler message codes; the values only need to differ from each other.
     */
    private final int ON_FINISH_ASYNC_TASK = 1;
    private final int ON_FAIL_ASYNC_TASK = 2;
    private final int ON_COMPLETE_ALL_TASKS = 3;
    private final int ON_FINISH_DOWNLOAD_LOGO_TASK = 11;
    private final int RELOAD_TASK = 101;
    /**
     * Equal to the number of requests started in build(); ON_COMPLETE_ALL_TASKS acts only when
     * finishedTask reaches this count.
     */
    private int totalTask = 2;
    private int finishedTask = 0;
    private int failedTask = 0;
    private Handler uiHandler;

    public QueueClient(Context context, LayoutType type, String tag) {
        super(context, type);

        // mkdirs also creates missing parent folders; its result is not checked.
        String[] directories = {LOCAL_PROJECT_DIR, LOCAL_DOWNLOAD_DIR};
        for (String directory : directories) {
            File folder = new File(directory);
            folder.mkdirs();
        }

        File folder = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + LOCAL_PROJECT_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Bound to the main looper, so the counters change only on the main thread and the
        // fragment work runs on the UI thread.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case ON_FINISH_ASYNC_TASK: {
                        finishedTask++;
                        // The completion check is a separate message, queued after this one,
                        // rather than a direct call.
                        sendMessage(Message.obtain(uiHandler, ON_COMPLETE_ALL_TASKS));
                        break;
                    }
                    case ON_FAIL_ASYNC_TASK: {
                        finishedTask++;
                        failedTask++;
                        sendMessage(Message.obtain(uiHandler, ON_COMPLETE_ALL_TASKS));
                        break;
                    }
                    // Example: the configuration succeeds and the customization fails, so
                    // finishedTask goes 1 then 2 and failedTask is 1. The counters are reset, a
                    // reload is queued for 30000 ms, and a failure fragment is shown.
                    case ON_COMPLETE_ALL_TASKS: {
                        if (finishedTask == totalTask) {
                            if (failedTask > 0) {
                                finishedTask = 0;
                                failedTask = 0;
                                Log.i(TAG, "handleMessage: start up fail. Will retry after 30000ms!");
                                sendMessageDelayed(Message.obtain(uiHandler, RELOAD_TASK), 30000L);
                                buildFragment(true);
                            } else {
                                // Reset too, so a second completion message queued behind this one
                                // does not download the logos and build the fragment again.
                                finishedTask = 0;
                                downloadLogo();
                            }
                        }
                        break;
                    }
                    // build() returns early once the layout is stopped, which ends the retry loop.
                    case RELOAD_TASK: {
                        build();
                        break;
                    }
                    // Sent for both logo success and logo failure, so a failed logo download still
                    // leads to the normal fragment.
                    case ON_FINISH_DOWNLOAD_LOGO_TASK: {
                        buildFragment(false);
                        // tag is the constructor argument captured by this handler.
                        startSoundProcessor(tag);
                        break;
                    }
                }
            }
        };
    }

    public void build() {
        if (isStopped()) {
            return;
        }

        Log.i(TAG, "build: start");
        // A new list on each attempt, so a retry shows only its own start time and errors.
        messagesList = new ArrayList<>();
        messagesList.add("Started At " + new Date());

        // The server URL is set before both requests so they share it.
        QueueWebService.getInstance().setServerUrl(serverDomain);
        QueueWebService.getInstance().getGlobalAppsConfigFromServer(new Listener() {
            @Override
            public void onFinish() {
                Log.i(TAG, "onFinish: get goQueue.json");
                uiHandler.sendMessage(Message.obtain(uiHandler, ON_FINISH_ASYNC_TASK));
            }

            @Override
            public void onFail(Throwable t) {
                Log.i(TAG, "onFail: get goQueue.json");
                messagesList.add("get goQueue.json\n" + t.getMessage());
                uiHandler.sendMessage(Message.obtain(uiHandler, ON_FAIL_ASYNC_TASK));
            }
        });
        QueueWebService.getInstance().getGlobalAppsCustomizationFromServer(new Listener() {
            @Override
            public void onFinish() {
                Log.i(TAG, "onFinish: get goQueue Customization");
                uiHandler.sendMessage(Message.obtain(uiHandler, ON_FINISH_ASYNC_TASK));
            }

            @Override
            public void onFail(Throwable t) {
                Log.i(TAG, "onFail: get goQueue Customization");
                messagesList.add("get goQueue Customization\n" + t.getMessage());
                uiHandler.sendMessage(Message.obtain(uiHandler, ON_FAIL_ASYNC_TASK));
            }
        });
    }

    private void downloadLogo() {
        LogoUpdater logoUpdater = new LogoUpdater(getContext());
        logoUpdater.setServerDomain(serverDomain);
        logoUpdater.downloadLogo(new Listener() {
            @Override
            public void onFinish() {
                Log.i(TAG, "onFinish: download logo");
                uiHandler.sendMessage(Message.obtain(uiHandler, ON_FINISH_DOWNLOAD_LOGO_TASK));
            }

            @Override
            public void onFail(Throwable t) {
                Log.i(TAG, "onFail: download logo");
                messagesList.add("download logo\n" + t.getMessage());
                // Only the message is recorded; display continues as if the download had finished.
                uiHandler.sendMessage(Message.obtain(uiHandler, ON_FINISH_DOWNLOAD_LOGO_TASK));
            }
        });
    }

    private void buildFragment(boolean isBuildFail) {
        if (isStopped()) {
            return;
        }

        // A new fragment is created on each call and carries the failure flag, the messages and
        // the layout.
        fragment = QueueFragment.newInstance(new BuildInfo(isBuildFail, messagesList, getLayout()));

        // Replacing needs a container id; a parent with id 0 gets no fragment attached and no
        // status check.
        if (getParent().getId() != 0) {
            FragmentTransaction fragmentTransaction = ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(getParent().getId(), fragment, "queue");
            fragmentTransaction.commit();

            // After the fragment replaced, start check system mode.
            if (new Version(QueueConfig.getInstance().getVersion()).isAtLeast("3.0.0")) {
                QueueWebService.getInstance().new CheckSystemStatusWebServiceTaskV3().execute();
            } else {
                QueueWebService.getInstance().new CheckSystemStatusWebServiceTaskV2().execute();
            }
        }
    }

    private void startSoundProcessor(String tag) {
        // Any value starting with "c" in any case turns on the client-side sound player, fetched
        // by tag.
        if (QueueConfig.getInstance().getSoundFromClient().toLowerCase().startsWith("c")) {
            SoundPlayerHelper soundPlayerHelper = SoundPlayerHelper.getInstance(tag);
            soundPlayerHelper.setQueueInterruptable(QueueConfig.getInstance().getQueueInterruptable());
            soundPlayerHelper.init(getContext());
        }
    }

    /**
     * Like the toggles below, this forwards to the current fragment and does nothing before
     * buildFragment has made one.
     */
    public void stopPrintTimeoutTimer (boolean updateUI, ArrayList<String> messages) {
        if (fragment != null) {
            fragment.stopPrintTimeoutTimer(updateUI, messages);
        }
    }

    public void toggleSufficientTableMode () {
        if (fragment != null) {
            fragment.setSufficientTableMode();
        }
    }

    public void toggleSufficientTableMode (boolean isEnabled) {
        if (fragment != null) {
            fragment.setSufficientTableModeEnabled(isEnabled);
        }
    }

    public void toggleServiceDisabledDisplay (boolean isDisabled) {
        if (fragment != null) {
            fragment.setServiceDisabled(isDisabled);
        }
    }

    public void toggleBreakTimeDisplay (boolean isEnabled) {
        if (fragment != null) {
            fragment.setBreakTimeEnabled(isEnabled);
        }
    }

    public void setQueuingQuotaExceed (boolean isExceed) {
        if (fragment != null) {
            fragment.setQueuingQuotaExceed(isExceed);
        }
    }

    public void toggleExceedQuotaDialog() {
        if (fragment != null) {
            fragment.toggleExceedQuotaDialog();
        }
    }

    public void toggleServerConnectionStatus (boolean isConnect) {
        if (fragment != null) {
            fragment.setServerConnectionSucceeded(isConnect);
        }
    }

    public void toggleOverlayDisplay() {
        if (fragment != null) {
            fragment.toggleOverlayDisplay();
        }
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public void setServerDomain(String serverDomain) {
        this.serverDomain = serverDomain;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ClientLayout getLayout() {
        return layout;
    }

    public void setLayout(ClientLayout layout) {
        this.layout = layout;
    }
}
