/*
 * Refreshes four fixed image files by downloading them together and then moving each finished
 * download over its local copy on a background thread. downloadLogo builds one DownloadTask per
 * name through LogoImageDAO and hands the tasks to SimultaneousDownloadManager. The manager starts
 * only if init() returns true. Both success and failure lead to processImage, so any files that
 * did arrive are still applied. Cancellation and exceptions from init or start go to
 * listener.onFail instead. The server domain is read when each URL is built, so set it before
 * calling downloadLogo.
 */
package com.fenletor.layout.queueclient.model;

import android.content.Context;
import android.util.Log;

import com.fenletor.common.Listener;
import com.fenletor.common.ResponseListener;
import com.fenletor.download.DownloadTask;
import com.fenletor.download.DownloadTaskOption;
import com.fenletor.download.SimultaneousDownloadManager;
import com.fenletor.layout.queueclient.QueueClient;

import java.io.File;
import java.util.ArrayList;

public class LogoUpdater {

    private static final String TAG = LogoUpdater.class.getSimpleName();
    Context mContext;
    /**
     * The order of these names fixes the index used in curModifiedDate.
     */
    static String[] logos = {"logo_main.png", "logo_receipt.png", "logo_square.png", "background.png"};
    private String serverDomain;

    public LogoUpdater(Context mContext){
        this.mContext = mContext;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public void setServerDomain(String serverDomain) {
        this.serverDomain = serverDomain;
    }

    /**
     * Holds each local file's last-modified time, taken just before the download and indexed like
     * logos; File.lastModified gives 0 for a file that does not exist yet.
     */
    long[] curModifiedDate = new long[logos.length];
    public void downloadLogo(final Listener listener){
        final ArrayList<DownloadTask> downloadTaskList = new ArrayList<>();
        DownloadTaskOption downloadTaskOption = DownloadTaskOption.newInstance();
        downloadTaskOption.setProjectDir(QueueClient.LOCAL_PROJECT_DIR);
        downloadTaskOption.setDownloadDir(QueueClient.LOCAL_DOWNLOAD_DIR);
        for(int i=0; i < logos.length; i++) {
            LogoImageDAO logo = new LogoImageDAO(serverDomain);
            logo.setLogoName(logos[i]);

            File file = new File(logo.getLogoLocalPath());
            curModifiedDate[i] = file.lastModified();
            // The download keeps the local file's own name, so each logo is fetched into a file of
            // the same name.
            downloadTaskList.add(new DownloadTask(logo.getLogoURI(), "", file.getName(), downloadTaskOption));
        }
        SimultaneousDownloadManager simultaneousDownloadManager = new SimultaneousDownloadManager(mContext);
        simultaneousDownloadManager.setDownloadTasks(downloadTaskList.toArray(new DownloadTask[downloadTaskList.size()]));
        simultaneousDownloadManager.setShowProgress(false);
        simultaneousDownloadManager.setDownloadSubPath(QueueClient.LOCAL_PROJECT_FOLDER);
        simultaneousDownloadManager.setResponseListener(new ResponseListener() {

            @Override
            public void responseSuccessfully() {
                processImage(downloadTaskList, listener);
            }

            @Override
            public void responseFailed(Throwable error) {
                processImage(downloadTaskList, listener);
            }

            @Override
            public void onCancelled() {
                listener.onFail(new Exception("Cancelled"));
            }
        });
        try {
            // When init() returns false, no download runs and no listener callback is made from
            // this method.
            if (simultaneousDownloadManager.init()) {
                simultaneousDownloadManager.start();
            }
        } catch (Exception e) {
            listener.onFail(e);
        }
    }

    public void processImage(ArrayList<DownloadTask> downloadTasks, Listener listener){
        // The file checks and moves run off the caller's thread, so listener.onFinish is called on
        // this new thread, not the UI thread.
        Thread thread = new Thread(()->{
            checkFilesAndMove(downloadTasks, listener);
        });
        thread.start();
    }

    private void checkFilesAndMove(ArrayList<DownloadTask> downloadTasks, Listener listener){
        for(DownloadTask dl : downloadTasks) {
            File d = new File(dl.getDownloadingPath());
            File dd = new File(dl.getDestinationPath());
            if(dl.isNeedUpdate()){
                Log.d(TAG, "srcFileSize " + dl.getSrcFileSize());
                Log.d(TAG, "dl.length " + d.length());
                // A file replaces the old one only if it exists and its size is unknown (-1) or
                // matches the reported source size; for example, a reported 2048 bytes against a
                // 1024-byte partial file keeps the old image.
                if(d.exists() && ((dl.getSrcFileSize() == -1) || (d.length() == dl.getSrcFileSize()))) {
                    Log.d(TAG, "replace file to : "+dd.getAbsolutePath());
                    d.renameTo(dd);
                }
            }
        }

        // Called once after the loop, even when no file was moved.
        listener.onFinish();
    }
}
