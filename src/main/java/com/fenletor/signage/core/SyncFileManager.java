/*
 * Runs one content sync on a background thread. It checks the device's registration, asks
 * ContentUpdater for the files to fetch and to remove, and downloads the fetch list through a
 * SimultaneousDownloadManager started on the UI thread. After all downloads succeed, PostSyncTask
 * moves each file from the temp download folder into place, clears the temp folder and LOST.DIR,
 * and deletes the remove list. downloadList and removeList are filled by run() and read later by
 * PostSyncTask. Results go out through OnSynchronizedListener, which run() calls with no null
 * check, so it must be set before start().
 */
package com.fenletor.signage.core;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.common.collect.Lists;
import com.fenletor.common.Debug;
import com.fenletor.common.ResponseListener;
import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadLogger;
import com.fenletor.download.DownloadTask;
import com.fenletor.download.SimultaneousDownloadManager;
import com.fenletor.download.data.DownloadRevisionItem;
import com.fenletor.registration.RegistrationManager;
import com.fenletor.registration.data.Status;
import com.fenletor.signage.R;
import com.fenletor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Thread can be started only once, so each sync needs a new instance.
 */
public class SyncFileManager extends Thread {
    private static final String TAG = SyncFileManager.class.getSimpleName();

    private OnSynchronizedListener onSynchronizedListener;
    /**
     * Server-relative paths from the revision list, in the same order as the items ContentUpdater
     * returns; PostSyncTask reads them to find each downloaded file.
     */
    private String[] downloadList;
    /**
     * Paths to delete; they are removed by PostSyncTask after a download, or passed to
     * OnRemoveUnused when nothing is downloaded.
     */
    private String[] removeList;
    private Context context;
    private ContentUpdater updater;
    private boolean showProgress;
    /**
     * Set to true when any download path ends with the config file name, and handed to
     * OnCompletion.
     */
    private boolean willConfigUpdate = false;

    public SyncFileManager(Context context) {
        this.init(context);
    }

    /**
     * Sets showProgress back to false and makes a new ContentUpdater, so calling it after
     * setShowProgress(true) undoes that setting.
     */
    public void init(Context context) {
        this.context = context;
        showProgress = false;
        updater = new ContentUpdater(context);
    }

    @Override
    public void run() {
        // check registration
        try {
            // Only a non-null status other than Active stops the sync; a null status lets it go
            // on.
            Status status = RegistrationManager.getInstance(context).checkRegistrationStatusSync();
            // if not active, do not continue
            if (status != null && status != Status.Active) {
                onSynchronizedListener.OnDeviceNotActive(status);
                return;
            }
            // update playlist
            String currPlaylist = ConfigManager.getInstance().getLinkedPlaylist();
            // The linked playlist becomes the current playlist name, which DownloadLogger reads
            // below.
            ConfigManager.getInstance().setPlaylistName(currPlaylist);
            // download core files
            updater.downloadCoreFile();
            // get download list and remove list
            List<DownloadRevisionItem> insertLists = updater.getDownloadList();
            // A null revision list is thrown into the catch block, which submits an updateFail log
            // and reports OnFail.
            if (insertLists == null) {
                throw new Exception(context.getString(R.string.sys_error_syncFile_dl_revision_xml_fail, currPlaylist));
            }
            // Maps each revision item to its path, keeping the list order.
            downloadList = Lists.transform(insertLists, DownloadRevisionItem::getPath).toArray(new String[0]);
            removeList = updater.getRemoveList();

            if (downloadList != null && downloadList.length > 0) {
                ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
                String serverUrl = ConfigManager.getInstance().getServerUrl();
                File file;
                String urlStr, filePath;
                String[] urls = new String[downloadList.length];
                for (int j = 0; j < downloadList.length; j++) {
                    filePath = downloadList[j];
                    // Any path ending in the config file name is downloaded under the bare file
                    // name. File.getParent() returns null for a bare name, so this task carries no
                    // parent directory. The flag is passed on through OnCompletion.
                    if (downloadList[j].endsWith(ConfigManager.CONFIG_FILE_NAME)) {
                        filePath = ConfigManager.CONFIG_FILE_NAME;
                        willConfigUpdate = true;
                    }
                    file = new File(filePath);
                    // Server URL and path are joined with no separator, so server "S" and path
                    // "/media/a.mp4" give "S/media/a.mp4".
                    urlStr = serverUrl + downloadList[j];
                    urls[j] = urlStr;
                    // The second argument is the path's parent, e.g. "media" for "media/a.mp4".
                    downloadTasks.add(new DownloadTask(serverUrl + downloadList[j], file.getParent()));
                    Debug.write(TAG, urlStr);
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                Date date = new Date();
                // One log file per sync in LOCAL_LOG_DIR, named by the local start time to the
                // second.
                File logFile = new File(ConfigManager.LOCAL_LOG_DIR + File.separator + sdf.format(date) + ".xml");

                DownloadLogger downloadLogger = new DownloadLogger(ConfigManager.getInstance().getPlaylistName(), serverUrl, insertLists);
                // The downloadStart log is submitted before any download begins and carries the
                // logger's JSON for the whole revision list.
                SubmitLogManager.getInstance().init()
                        .setAction("downloadStart")
                        .setDetail(downloadLogger.toJson())
                        .start();

                // Runs only after every download succeeds. Its success reports OnCompletion; its
                // failure and a cancel report OnFail.
                PostSyncTask postSyncTask = new PostSyncTask();
                postSyncTask.setResponseListener(new ResponseListener() {
                    @Override
                    public void responseSuccessfully() {
                        Log.i(TAG, "responseSuccessfully: " + downloadLogger.toJson());
                        if(downloadList.length > 0) {
                            SubmitLogManager.getInstance().init()
                                    .setAction("downloadComplete")
                                    .setDetail(downloadLogger.toJson())
                                    .start();
                        }
                        // Each outcome, in both listeners, calls updater.end() before the outer
                        // listener is told.
                        updater.end();
                        onSynchronizedListener.OnCompletion(willConfigUpdate);
                    }

                    @Override
                    public void responseFailed(Throwable t) {
                        updater.end();
                        onSynchronizedListener.OnFail(t);
                    }

                    @Override
                    public void onCancelled() {
                        updater.end();
                        onSynchronizedListener.OnFail(new Exception("Cancelled"));
                    }
                });

                final SimultaneousDownloadManager simManager = new SimultaneousDownloadManager(context);
                simManager.setResponseListener(new ResponseListener() {
                    @Override
                    public void responseSuccessfully() {
                        // The log is saved once more, and then the file moves start. An AsyncTask
                        // can be executed only once, so success must reach this listener at most
                        // once per instance.
                        downloadLogger.saveDownloadLog(logFile);
                        postSyncTask.execute();
                    }

                    @Override
                    public void responseFailed(Throwable t) {
                        Log.d(TAG, "responseFailed: " + t.getMessage());
                        updater.end();
                        onSynchronizedListener.OnFail(t);
                    }

                    @Override
                    public void onCancelled() {
                        Log.d(TAG, "responseFailed: Cancelled");
                        updater.end();
                        onSynchronizedListener.OnFail(new Exception("Cancelled"));
                    }
                });
                // Each task saves under LOCAL_SIGNAGE_ROOT_FOLDER, plus its parent path where it
                // has one.
                DownloadTask[] tasks = downloadTasks.toArray(new DownloadTask[downloadTasks.size()]);
                simManager.setDownloadTasks(tasks);
                simManager.setShowProgress(showProgress);
                simManager.setDownloadSubPath(ConfigManager.LOCAL_SIGNAGE_ROOT_FOLDER);
                simManager.setDownloadProgressListener(new DownloadFileTask.DownloadProgressListener() {
                    @Override
                    public void OnProgress(int current, int total) {

                    }

                    @Override
                    public void OnFinish(int code) {
                        // Each finished or failed file updates its log entry and rewrites the log
                        // file, so the file on disk follows progress file by file.
                        downloadLogger.completeDownloadLog(code);
                        downloadLogger.saveDownloadLog(logFile);
                    }

                    @Override
                    public void OnFail(int code, String error) {
                        SubmitLogManager.getInstance().init().setAction("downloadFail")
                                .setDetail(error)
                                .start();
                        downloadLogger.failDownloadLog(code, error);
                        downloadLogger.saveDownloadLog(logFile);
                    }
                });
                ((Activity) context).runOnUiThread(() -> {
                    if(simManager.init()) {
                        simManager.start();
                    }
                });
            } else {
                // With nothing to download, the files on the remove list are only reported, not
                // deleted.
                if (removeList != null && removeList.length > 0) {
                    onSynchronizedListener.OnRemoveUnused(removeList);
                } else {
                    onSynchronizedListener.OnNoFileChange();
                }
            }
        } catch (Exception e) {
            // Any exception thrown on the sync thread ends here, including one from a listener
            // callback, and is reported once as updateFail and then OnFail.
            Log.i(TAG, "SyncFileManager run: ", e);
            // send log
            SubmitLogManager.getInstance().init()
                    .setAction("updateFail")
                    .setDetail(e.getMessage())
                    .start();
            onSynchronizedListener.OnFail(e);
        }
    }

    public String[] getDownloadList() {
        return downloadList;
    }

    public SyncFileManager setDownloadList(String[] downloadList) {
        this.downloadList = downloadList;
        return this;
    }

    public String[] getRemoveList() {
        return removeList;
    }

    public SyncFileManager setRemoveList(String[] removeList) {
        this.removeList = removeList;
        return this;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public OnSynchronizedListener getOnSynchronizedListener() {
        return onSynchronizedListener;
    }

    public void setOnSynchronizedListener(OnSynchronizedListener onSynchronizedListener) {
        this.onSynchronizedListener = onSynchronizedListener;
    }

    /**
     * doInBackground runs on AsyncTask's worker thread. An exception is stored in t rather than
     * thrown, so onPostExecute, on the main thread, can report it.
     */
    public class PostSyncTask extends AsyncTask<Void, Void, Void> {
        ResponseListener responseListener;
        private Throwable t;

        public void setResponseListener(ResponseListener responseListener) {
            this.responseListener = responseListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File downloadFile, destinationFile;
            try {
                // Downloaded copies are looked up in LOCAL_DOWNLOAD_DIR by bare file name only,
                // whatever folder the server path names.
                for (String file : downloadList) {
                    downloadFile = new File(file);
                    File f;
                    // config file is moved to the config path
                    if (downloadFile.getAbsolutePath().endsWith(ConfigManager.CONFIG_FILE_NAME)) {
                        String path = ConfigManager.CONFIG_FILE_NAME;
                        f = new File(ConfigManager.LOCAL_DOWNLOAD_DIR + path);
                        // File.length() returns 0 for a missing or empty file, so such a file is
                        // skipped without error.
                        if (f.length() > 0) {
                            destinationFile = new File(ConfigManager.CONFIG_FULL_PATH);
                            Debug.write(TAG, "replace file to : " + destinationFile.getAbsolutePath());
                            // A file that fails to move stops the sync, which is reported as a
                            // failure, before the temp folder is cleared.
                            if (!f.renameTo(destinationFile)) {
                                throw new IOException("cannot move " + f + " to " + destinationFile);
                            }
                        }
                    } else {
                        String path = File.separator + downloadFile.getName();
                        // A path with no parent makes getParentFile() return null; the exception
                        // that follows is stored in t and the sync reports a failure. Otherwise
                        // the destination is LOCAL_PROJECT_DIR, a separator, the parent's absolute
                        // path, and then the file name.
                        String parentPath = File.separator + downloadFile.getParentFile().getAbsolutePath();
                        f = new File(ConfigManager.LOCAL_DOWNLOAD_DIR + path);
                        if (f.length() > 0) {
                            destinationFile = new File(ConfigManager.LOCAL_PROJECT_DIR + parentPath + path);
                            // Missing destination folders are created first, because renameTo does
                            // not create them.
                            destinationFile.getParentFile().mkdirs();
                            Debug.write(TAG, "replace file to : " + destinationFile.getAbsolutePath());
                            if (!f.renameTo(destinationFile)) {
                                throw new IOException("cannot move " + f + " to " + destinationFile);
                            }
                        }
                    }
                }

                // After all moves, whatever remains in the temp folder is deleted. The results of
                // delete() are not checked, and a subfolder that still holds files stays.
                File tempDir = new File(ConfigManager.LOCAL_DOWNLOAD_DIR);
                File[] tempFiles = tempDir.listFiles();
                if (tempFiles.length > 0) {
                    for (int i = 0; i < tempFiles.length; i++) {
                        Debug.write(TAG, "delete file : " + tempFiles[i].getAbsolutePath());
                        // delete all temp files
                        tempFiles[i].delete();
                    }
                }

                // Files in LOST.DIR at the external storage root are deleted as well; listFiles()
                // may return null, which is checked.
                File lostDir = new File(Environment.getExternalStorageDirectory() + "/LOST.DIR");

                if (lostDir.exists()) {
                    File[] listedLost = new File(Environment.getExternalStorageDirectory() + "/LOST.DIR").listFiles();
                    if (listedLost != null && listedLost.length > 0) {
                        for (int i = 0; i < listedLost.length; i++) {
                            Debug.write(TAG, "delete file : " + listedLost[i].getAbsolutePath());
                            listedLost[i].delete();
                        }
                    }
                }

                // remove unused file(s)
                if (removeList != null && removeList.length > 0) {
                    Utils.removeFiles(removeList);
                }
            } catch (Exception e) {
                // Only the last exception is kept; the loop stops at the first one, so later files
                // are not moved.
                this.t = e;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // A cancel is reported as responseFailed, so the outer listener ends with
            // OnFail.
            if (responseListener != null)
                responseListener.responseFailed(new Exception("Cancelled"));
            super.onCancelled();
        }

        /**
         * Picks the outcome from t: a stored exception goes to responseFailed, and otherwise
         * responseSuccessfully.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "success!");
            if (responseListener != null) {
                if(t != null)
                    responseListener.responseFailed(t);
                else
                    responseListener.responseSuccessfully();
            }
        }
    }

    /**
     * Sync results. OnDeviceNotActive, OnNoFileChange, OnRemoveUnused and the catch block's OnFail
     * are called on the sync thread. OnCompletion comes through PostSyncTask's onPostExecute.
     */
    public interface OnSynchronizedListener {
        /**
         * True when the config file was among the downloaded paths.
         */
        void OnCompletion(boolean willConfigUpdate);

        void OnFail(Throwable t);

        void OnNoFileChange();

        /**
         * Called instead of a download when only removals are pending; the files are not deleted
         * by this class in that case.
         */
        void OnRemoveUnused(String[] removeList);

        void OnDeviceNotActive(Status status);
    }
}
