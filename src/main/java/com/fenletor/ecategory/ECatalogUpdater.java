/*
 * Keeps the local e-catalog image store in step with a layout element. The layout's product-list
 * page becomes a deduplicated list of image downloads; after they run, local files it no longer
 * references are deleted and finished downloads are moved into place. update builds the batch into
 * downloadTaskList and hands it to SimultaneousDownloadManager, and on every outcome processImage
 * runs cleanup and checkFilesAndMove on a worker thread. Files that are missing or the wrong size
 * go into the retry and failure lists, and showRetryDialog lets the user rerun only those. When a
 * round ends with no failures, the optional executor is signalled and SplashScreen is started.
 */
package com.fenletor.ecategory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenletor.common.AlertBuilder;
import com.fenletor.common.R;
import com.fenletor.common.ResponseListener;
import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadTask;
import com.fenletor.download.SimultaneousDownloadManager;
import com.fenletor.signage.SplashScreen;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.signage.core.SubmitLogManager;
import com.fenletor.utils.CommonUtils;
import com.fenletor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import static com.fenletor.signage.core.ConfigManager.CONFIG_FILE_NAME;
import static com.fenletor.signage.core.ConfigManager.LOCAL_ECAT_DIR;
import static com.fenletor.signage.core.ConfigManager.LOCAL_ECAT_IMAGE_FOLDER;
import static com.fenletor.signage.core.ConfigManager.LOCAL_ECAT_THUMBNAIL_FOLDER;
import static com.fenletor.signage.core.ConfigManager.LOCAL_IMAGE_FOLDER;
import static com.fenletor.signage.core.ConfigManager.LOCAL_PROJECT_DIR;
import static com.fenletor.signage.core.ConfigManager.LOCAL_SIGNAGE_ROOT_FOLDER;

@SuppressLint("NewApi")
public class ECatalogUpdater {
    public static final String TAG = ECatalogUpdater.class.getSimpleName();
    /**
     * Single shared instance, so the batch, retry lists and stored layout survive across the
     * download callbacks and retry rounds that follow one update call.
     */
    private static volatile ECatalogUpdater instance = null;
    DownloadFileTask downloadFileTask;
    Context mContext;
    /**
     * Filled by checkFilesAndMove with one line per file that did not arrive intact;
     * showRetryDialog shows these lines, and a non-empty list is what decides between retrying and
     * finishing.
     */
    ArrayList<String> downloadFailList;    // messages of failed files.
    /**
     * Tasks that failed the size/existence check in the current round; on retry they become the
     * next downloadTaskList.
     */
    ArrayList<DownloadTask> retryDownloadList;
    ProgressDialog mProgressDialog;
    /**
     * The batch currently being downloaded. After a retry it holds only the failed subset, while
     * layout still describes the full set; checkFilesAndMove iterates it and showRetryDialog uses
     * its length as the total.
     */
    DownloadTask[] downloadTaskList;
    Executor mOnCompletedExecutor;
    /**
     * Kept so processImage can rebuild the complete expected file list even when downloadTaskList
     * is only a retry subset.
     */
    Element layout = null;

    /**
     * Creates the instance at most once, guarded by the synchronized method and the inner check.
     */
    public static synchronized ECatalogUpdater getInstance(Context c) {
        if (instance == null) {
            synchronized (ECatalogUpdater.class) {
                if (instance == null) {
                    instance = new ECatalogUpdater();
                }
            }
        }
        // The context is replaced on every call, so work started afterwards uses the latest
        // caller's context; update and processImage cast it to Activity, so callers need to pass
        // an Activity.
        instance.mContext = c;
        return instance;
    }

    public void update(Element layout) {
        update(layout, null);
    }

    /**
     * Stores the layout so processImage can rebuild the full file list after downloads finish. The
     * executor is run once a batch ends with no file failed.
     */
    public void update(Element layout, Executor onCompleteExecutor) {
        this.layout = layout;
        // Logs the start of the catalog download before the network check, so a start entry is
        // recorded even when no download follows.
        SubmitLogManager.getInstance(mContext).init().setAction("eCatDownloadStart").start();

        // to hold callback executor instance.
        mOnCompletedExecutor = onCompleteExecutor;

        // With no network an error dialog is shown and nothing is downloaded; processImage is not
        // reached, so no cleanup or completion signal happens.
        if (!Utils.isNetworkAvailable(mContext)) {
            CommonUtils.openErrorDialog(
                    (Activity) mContext, mContext.getResources().getString(R.string.message_connection_unavailable));
        } else {
            // A null result means building the list threw; the method then stops without
            // downloading or showing anything.
            downloadTaskList = getPathFromMenu(layout);
            if (downloadTaskList == null) {
                return;
            }
            downloadImageSimultanely(downloadTaskList);
        }
    }

    /**
     * The manager is given the downloadTaskList field as its batch; update and the retry path in
     * processImage both set that field just before calling here.
     */
    public void downloadImageSimultanely(final DownloadTask[] downloadImageArray) {
        // Fresh lists per round, because checkFilesAndMove only appends; without the reset,
        // failures from an earlier round would be counted again.
        downloadFailList = new ArrayList<>();
        retryDownloadList = new ArrayList<>();

        SimultaneousDownloadManager download = new SimultaneousDownloadManager(mContext);
        download.setDownloadTasks(downloadTaskList);
        download.setShowProgress(true);
        download.setDownloadSubPath(LOCAL_SIGNAGE_ROOT_FOLDER);
        download.setResponseListener(new ResponseListener() {
            // Success, failure and cancel each log a different action but all lead to
            // processImage, which judges each file on disk rather than trusting which callback
            // fired.
            @Override
            public void responseSuccessfully() {
                SubmitLogManager.getInstance(mContext).init().setAction("eCatDownloadComplete").start();
                processImage();
            }

            @Override
            public void responseFailed(Throwable note) {
                SubmitLogManager.getInstance(mContext).init().setAction("eCatDownloadFailed").start();
                processImage();
            }

            @Override
            public void onCancelled() {
                SubmitLogManager.getInstance(mContext).init().setAction("eCatDownloadAborted").start();
                processImage();
            }
        });
        // start is called only when init returns true.
        if (download.init()) {
            download.start();
        }
    }

    /**
     * AsyncTask variant that checks files, reinitialises ConfigManager, and offers retry or
     * signals completion itself instead of going through processImage.
     */
    public void downloadFilesWithAsyncTask() {
        downloadFileTask = new DownloadFileTask(mContext, mProgressDialog, true);
        downloadFailList = new ArrayList<>();
        retryDownloadList = new ArrayList<>();
        // Holds the completion steps for the three listener callbacks; they call run() directly,
        // so the body executes on the thread delivering the callback and no separate thread is
        // started.
        final Thread completeDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkFilesAndMove();
                if (downloadFileTask.progressDialog != null && downloadFileTask.progressDialog.isShowing()) {
                    downloadFileTask.progressDialog.dismiss();
                }

                // ConfigManager is reinitialised after the files are moved, so it sees the newly
                // placed files.
                ConfigManager.getInstance(mContext).init();

                if (downloadFailList.size() > 0) {
                    showRetryDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry narrows the batch to the failed tasks and recurses, which
                            // resets both lists before the next round.
                            downloadTaskList = retryDownloadList
                                    .toArray(new DownloadTask[retryDownloadList.size()]);
                            downloadFilesWithAsyncTask();
                        }
                    });
                } else {
                    if (mOnCompletedExecutor != null) {
                        // The executor serves only as a completion signal: it is handed null
                        // rather than a task.
                        mOnCompletedExecutor.execute(null);
                    }
                }
            }
        });
        downloadFileTask.setResponseListener(new ResponseListener() {
            @Override
            public void responseSuccessfully() {
                completeDownloadThread.run();
            }

            @Override
            public void responseFailed(Throwable note) {
                completeDownloadThread.run();
            }

            @Override
            public void onCancelled() {
                completeDownloadThread.run();
            }
        });
        downloadFileTask.execute(downloadTaskList);
    }

    /**
     * Same AsyncTask download as above, but each outcome dismisses the progress dialog and hands
     * over to processImage for cleanup, checking and retry.
     */
    public void downloadImageWithAsyncTask(final DownloadTask[] downloadImageArray) {
        downloadFileTask = new DownloadFileTask(mContext, mProgressDialog, true);
        downloadFailList = new ArrayList<>();
        retryDownloadList = new ArrayList<>();
        downloadFileTask.setResponseListener(new ResponseListener() {
            @Override
            public void responseSuccessfully() {
                Log.d(TAG, "responseSuccessfully");
                if (downloadFileTask.progressDialog != null && downloadFileTask.progressDialog.isShowing()) {
                    downloadFileTask.progressDialog.dismiss();
                }
                processImage();
            }

            @Override
            public void responseFailed(Throwable note) {
                Log.d(TAG, "responseFailed");
                if (downloadFileTask.progressDialog != null && downloadFileTask.progressDialog.isShowing()) {
                    downloadFileTask.progressDialog.dismiss();
                }
                processImage();
            }

            @Override
            public void onCancelled() {
                Log.d(TAG, "onCancelled");
                if (downloadFileTask.progressDialog != null && downloadFileTask.progressDialog.isShowing()) {
                    downloadFileTask.progressDialog.dismiss();
                }
                processImage();
            }
        });
        // Like the other AsyncTask path, it downloads whatever downloadTaskList currently holds.
        downloadFileTask.execute(downloadTaskList);
    }

    /**
     * Walks the layout and returns one task per distinct downloading path, in document order. Any
     * exception, such as an unexpected node type in a cast, is logged and yields null.
     */
    public DownloadTask[] getPathFromMenu(Element layout) {
        File des = new File(LOCAL_PROJECT_DIR + CONFIG_FILE_NAME);
        Log.d(TAG, "des file : " + des.getAbsolutePath());
        try {
            ArrayList<DownloadTask> downloadList = new ArrayList<>();

            // The layout's own value1 image is always the first task, stored as a COMMON image.
            String uri = layout.getAttribute("value1");
            File localFile = ECatalogHelper.toImageFile(uri, ECatalogHelper.ImageType.COMMON);
            downloadList.add(new DownloadTask(uri, localFile.getParent(), localFile.getName()));

            // Get all the page tags.
            NodeList pageNodeList = layout.getElementsByTagName("page");

            for (int i = 0; i < pageNodeList.getLength(); i++) {
                Element pageEle = (Element) pageNodeList.item(i);
                // Page names are compared case-insensitively, so "productList", "PRODUCTLIST" and
                // "productlist" all match; images on other pages are never downloaded.
                if (pageEle.getAttribute("name").toLowerCase().equals("productList".toLowerCase())) {
                    // getElementsByTagName returns every matching descendant, not only direct
                    // children, so nested brand, category, item and image elements are all
                    // collected.
                    NodeList brandNodeList = pageEle.getElementsByTagName("brand");
                    for (int j = 0; j < brandNodeList.getLength(); j++) {
                        Element brandEle = (Element) brandNodeList.item(j);
                        uri = brandEle.getAttribute("image");
                        localFile = ECatalogHelper.toImageFile(uri, ECatalogHelper.ImageType.COMMON);
                        downloadList.add(new DownloadTask(uri, localFile.getParent(), localFile.getName()));
                    }

                    NodeList categoryNodeList = pageEle.getElementsByTagName("category");
                    for (int j = 0; j < categoryNodeList.getLength(); j++) {
                        Element categoryEle = (Element) categoryNodeList.item(j);
                        uri = categoryEle.getAttribute("image");
                        localFile = ECatalogHelper.toImageFile(uri, ECatalogHelper.ImageType.COMMON);
                        downloadList.add(new DownloadTask(uri, localFile.getParent(), localFile.getName()));

                        NodeList itemNodeList = categoryEle.getElementsByTagName("item");
                        for (int k = 0; k < itemNodeList.getLength(); k++) {
                            Element itemEle = (Element) itemNodeList.item(k);

                            // thumbnail
                            NamedNodeMap attributes = itemEle.getAttributes();
                            // The thumbnail is found by scanning the item's attributes for an
                            // exact, case-sensitive "thumbnail" name and is stored under
                            // ECAT_THUMBNAIL; items without one add no thumbnail task.
                            for (int l = 0; l < attributes.getLength(); l++) {
                                Attr attr = (Attr) attributes.item(l);
                                if (attr.getNodeName().equals("thumbnail")) {
                                    uri = attr.getNodeValue();
                                    localFile = ECatalogHelper.toImageFile(uri, ECatalogHelper.ImageType.ECAT_THUMBNAIL);
                                    downloadList.add(new DownloadTask(uri, localFile.getParent(), localFile.getName()));
                                }
                            }

                            // image
                            NodeList imageNodeList = itemEle.getElementsByTagName("image");
                            for (int l = 0; l < imageNodeList.getLength(); l++) {
                                Element imageEle = (Element) imageNodeList.item(l);
                                // Each image child's path attribute becomes an ECAT_IMAGE task, so
                                // one item can contribute several images.
                                uri = imageEle.getAttribute("path");
                                localFile = ECatalogHelper.toImageFile(uri, ECatalogHelper.ImageType.ECAT_IMAGE);
                                downloadList.add(new DownloadTask(uri, localFile.getParent(), localFile.getName()));
                            }
                        }
                    }
                }
            }

            // remove duplicate file from down list
            ArrayList<String> uniqueList = new ArrayList<>();
            ArrayList<DownloadTask> outputDownloadList = new ArrayList<>();
            for (DownloadTask t : downloadList) {
                // The first task for a downloading path wins and later duplicates are dropped. For
                // example, tasks A(p), B(q), C(p) give [A, B]. The lookup uses a list, so the cost
                // grows with the square of the task count.
                if (!uniqueList.contains(t.getDownloadingPath())) {
                    uniqueList.add(t.getDownloadingPath());
                    outputDownloadList.add(t);
                }
            }

            return outputDownloadList.toArray(new DownloadTask[outputDownloadList.size()]);

        } catch (Exception e) {
            Log.e(TAG, "failed to build download list from layout", e);
        }
        return null;
    }

    /**
     * Older variant that reads the saved config file from disk instead of taking a layout element.
     * It queues each layout element's image into LOCAL_IMAGE_FOLDER and returns null if reading or
     * parsing fails.
     */
    public DownloadTask[] getPathFromMenu() {
        File des = new File(LOCAL_PROJECT_DIR + CONFIG_FILE_NAME);
        Log.d(TAG, "des file : " + des.getAbsolutePath());
        // The server base comes from the "updateURL" preference, with a built-in default when the
        // key is absent.
        SharedPreferences sp = mContext.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
        String serverUrl = sp.getString("updateURL", "http://10.0.0.120");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not expand entity references from the document
            factory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document document = documentBuilder.parse(des);
            document.getDocumentElement().normalize();

            ArrayList<DownloadTask> downloadList = new ArrayList<>();
            NodeList elements = document.getElementsByTagName("layout");

            for (int i = 0; i < elements.getLength(); i++) {
                Element ele = (Element) elements.item(i);
                // Only root-relative paths are queued: "/img/a.png" becomes serverUrl +
                // "/img/a.png", while empty values and values not starting with "/" are skipped.
                if (ele.getAttribute("image") != null && !ele.getAttribute("image").isEmpty()
                        && ele.getAttribute("image").startsWith("/")) {
                    downloadList.add(new DownloadTask(
                            serverUrl + ele.getAttribute("image").toString(),
                            LOCAL_IMAGE_FOLDER));
                }
            }
            return downloadList.toArray(new DownloadTask[downloadList.size()]);

        } catch (Exception e) {
            Log.e(TAG, "failed to read local config " + des.getAbsolutePath(), e);
        }
        return null;
    }

    /**
     * Cleanup and completion step that runs after every download round. It shows a blocking
     * spinner, then on a worker thread deletes unreferenced files, moves finished downloads into
     * place, and either offers a retry or finishes.
     */
    public void processImage() {
        // Built from the stored layout rather than downloadTaskList. After a retry covering 2
        // files, every other catalog file is still recognised as wanted and is not deleted.
        final DownloadTask[] downloadImageArray = getPathFromMenu(layout);
        final ProgressDialog postProcessDialog = new ProgressDialog(mContext);
        postProcessDialog.setCancelable(false);
        postProcessDialog.setTitle("Process files");
        postProcessDialog.setMessage("Processing...");
        postProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (!postProcessDialog.isShowing()) {
            postProcessDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker thread gets its own Looper so code it calls can create handlers. It is
                // quit just before Looper.loop(), so the loop runs what is already due and the thread
                // exits.
                Looper.prepare();

                // delete invalid files
                if (new File(LOCAL_ECAT_DIR).exists()) {
                    File[] fileList = new File(LOCAL_ECAT_DIR).listFiles();
                    // Entries directly in LOCAL_ECAT_DIR are kept if they match any task
                    // destination or are the image or thumbnail folder itself; everything else is
                    // deleted. Folder paths are compared as plain string concatenations, so they
                    // must match getAbsolutePath exactly to be kept.
                    if (fileList.length > 0) {
                        for (int i = 0; i < fileList.length; i++) {
                            boolean exist = false;
                            for (DownloadTask downloadTask : downloadImageArray) {
                                File f = new File(downloadTask.getDestinationPath());
                                if (fileList[i].getAbsolutePath().equals(f.getAbsolutePath())
                                        || fileList[i].getAbsolutePath().equals(LOCAL_ECAT_DIR + LOCAL_ECAT_IMAGE_FOLDER)
                                        || fileList[i].getAbsolutePath().equals(LOCAL_ECAT_DIR + LOCAL_ECAT_THUMBNAIL_FOLDER)) {
                                    exist = true;
                                }
                            }
                            if (!exist) {
                                Log.d(TAG, "delete " + fileList[i].getAbsolutePath());
                                fileList[i].delete();
                            }
                        }
                    }
                }

                // delete extra files in the image folder
                if (new File(LOCAL_ECAT_DIR + LOCAL_ECAT_IMAGE_FOLDER).exists()) {
                    File[] fileList = new File(LOCAL_ECAT_DIR + LOCAL_ECAT_IMAGE_FOLDER).listFiles();
                    // Within the image folder, only files that are a task destination survive.
                    if (fileList.length > 0) {
                        for (int i = 0; i < fileList.length; i++) {
                            boolean exist = false;
                            for (DownloadTask downloadTask : downloadImageArray) {
                                File f = new File(downloadTask.getDestinationPath());
                                if (fileList[i].getAbsolutePath().equals(f.getAbsolutePath())) {
                                    exist = true;
                                }
                            }
                            if (!exist) {
                                Log.d(TAG, "delete " + fileList[i].getAbsolutePath());
                                fileList[i].delete();
                            }
                        }
                    }
                }

                // delete extra files in the thumbnail folder
                if (new File(LOCAL_ECAT_DIR + LOCAL_ECAT_THUMBNAIL_FOLDER).exists()) {
                    File[] fileList = new File(LOCAL_ECAT_DIR + LOCAL_ECAT_THUMBNAIL_FOLDER).listFiles();
                    // Same rule as the image folder, applied to thumbnails.
                    if (fileList.length > 0) {
                        for (int i = 0; i < fileList.length; i++) {
                            boolean exist = false;
                            for (DownloadTask downloadTask : downloadImageArray) {
                                File f = new File(downloadTask.getDestinationPath());
                                if (fileList[i].getAbsolutePath().equals(f.getAbsolutePath())) {
                                    exist = true;
                                }
                            }
                            if (!exist) {
                                Log.d(TAG, "delete " + fileList[i].getAbsolutePath());
                                fileList[i].delete();
                            }
                        }
                    }
                }

                // check files download complete ?
                checkFilesAndMove();

                // The failure list was filled by checkFilesAndMove just above, so it reflects this
                // round only.
                if (downloadFailList.size() > 0) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dialog work is posted to the UI thread because this runs on the
                            // worker. The retry dialog only appears if the spinner was still
                            // showing.
                            if (postProcessDialog.isShowing()) {
                                postProcessDialog.dismiss();
                                showRetryDialog(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The retry batch is the failed subset; it goes back
                                        // through downloadImageSimultanely, which leads to
                                        // processImage again.
                                        downloadTaskList = retryDownloadList
                                                .toArray(new DownloadTask[retryDownloadList.size()]);
                                        downloadImageSimultanely(downloadTaskList);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (postProcessDialog.isShowing()) {
                                postProcessDialog.dismiss();
                            }
                        }
                    });
                    // Runs on the worker thread, before SplashScreen is started, and only when
                    // this round had no failures.
                    if (mOnCompletedExecutor != null) {
                        mOnCompletedExecutor.execute(null);
                    }
                    Intent intent = new Intent(mContext, SplashScreen.class);
                    // CLEAR_TOP brings an existing SplashScreen forward and clears the activities
                    // above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                }

                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }

    /**
     * For each task flagged as needing an update, the downloaded file is accepted if it exists and
     * its length equals the source size, or the source size is -1 (unknown). For example, size
     * 2048 with 1024 bytes on disk fails, while -1 accepts any existing file. Accepted files are
     * renamed onto the destination; tasks not needing an update are skipped and never count as
     * failures.
     */
    private void checkFilesAndMove() {
        for (DownloadTask downloadTask : downloadTaskList) {
            // rename file
            File dl = new File(downloadTask.getDownloadingPath());
            File f = new File(downloadTask.getDestinationPath());
            if (downloadTask.isNeedUpdate()) {
                Log.d(TAG, "srcFileSize " + downloadTask.getSrcFileSize());
                Log.d(TAG, "dl.length " + dl.length());
                if (dl.exists() && (downloadTask.getSrcFileSize() == -1
                        || dl.length() == downloadTask.getSrcFileSize())) {
                    Log.d(TAG, "replace file to : " + f.getAbsolutePath());
                    dl.renameTo(f);
                } else {
                    // A failed task is queued for retry and also given a message naming its
                    // destination file, so both lists grow together.
                    retryDownloadList.add(downloadTask);
                    downloadFailList.add(downloadTask.getDestinationFileName() + " download fail!");
                    if (!dl.exists()) {
                        Log.d(TAG, dl.getAbsolutePath() + " not exists!");
                    } else {
                        Log.d(TAG, dl.getAbsolutePath() + " download fail!");
                    }
                }
            }
        }
    }

    /**
     * The message reads "Download Fail N of M", where M is the size of the current batch, not the
     * whole catalog; e.g. 2 failures in a 3-file retry show "2 of 3". Each failure line follows
     * below it.
     */
    private void showRetryDialog(DialogInterface.OnClickListener onPositionClickListener) {
        String downloadFail = "Download Fail " + downloadFailList.size() + " of " + downloadTaskList.length;
        for (String s : downloadFailList) {
            downloadFail += "\n" + s;
        }

        TextView mTextView;
        ScrollView mScrollView;

        mTextView = new TextView(mContext);
        mTextView.setText(downloadFail);
        // The text sits in a ScrollView so a long failure list stays readable inside the dialog.
        mScrollView = new ScrollView(mContext);
        mScrollView.addView(mTextView);
        AlertDialog.Builder builder = new AlertBuilder(mContext)
                .setTitle(com.fenletor.signage.R.string.dialog_title_error)
                .setPositiveButton(R.string.dialog_retry_download, onPositionClickListener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel gives up on the failed files and returns to SplashScreen with
                        // CLEAR_TOP; neither the executor nor ConfigManager is called on this
                        // path.
                        Intent i = new Intent(mContext, SplashScreen.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(i);
                    }
                })
                .setView(mScrollView);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
