/*
 * Downloads a batch of files one after another on a background thread, writing each to its task's
 * downloading path and skipping a file when its destination's modification time matches the
 * server's Last-Modified header. The constructor and onPreExecute cancel the task when no network
 * is available; otherwise, when progress is shown, the caller's dialog is replaced by a horizontal
 * progress dialog owned by the task. doInBackground walks the tasks with the shared index current
 * and publishes a 0 to 100 percentage for each, which onProgressUpdate shows with the URI, size
 * and position. A failed task is logged and skipped; onPostExecute then reports to the
 * ResponseListener, while onCancelled only closes the dialog.
 */
package com.fenletor.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenletor.common.ResponseListener;
import com.fenletor.utils.Utils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;

/**
 * AsyncTask type arguments: each DownloadTask is one file, progress values are percentages of the
 * current file, and the String result is always null.
 */
public class DownloadFileTask extends  AsyncTask<DownloadTask, Integer, String> {

    private static final String TAG = DownloadFileTask.class.getSimpleName();

    private Context mContext;
    private ProgressDialog mProgressDialog;
    /**
     * Dialog created and owned by this task when progress is shown; it stays null if showProgress
     * is false.
     */
    public ProgressDialog progressDialog;
    /**
     * Only set to true inside the loop and reset to false by onCancelled, so one downloaded or
     * up-to-date task is enough for onPostExecute to report success.
     */
    private boolean downloadSuccess = false;
    private ResponseListener responseListener;
    private DownloadTask[] downloadTasks;
    /**
     * Index of the task being processed; written on the background thread and read by
     * onProgressUpdate on the UI thread.
     */
    private int current = 0;
    private int rows = 0;
    /**
     * Content length of the current download, -1 when the server sends none.
     */
    private int lengthOfFile = 0;
    private boolean showProgress = false;
    private DownloadTask curTask = null;

    public interface DownloadProgressListener {
        void OnProgress(int taskIdx, int progress);
        void OnFail(int taskIdx,String errorMsg);
        void OnFinish(int taskIdx);
    }

    public DownloadFileTask(Context context, ProgressDialog progressDialog, boolean isShowProgress) {
        this.mContext = context;
        this.mProgressDialog = progressDialog;
        this.showProgress = isShowProgress;

        // Set on Cancel Listener
        if(progressDialog != null) {
            // The cancel listener goes on the caller's dialog; the dialog this task creates below
            // is not cancelable.
            progressDialog.setOnCancelListener((dialog) -> DownloadFileTask.this.cancel(true));
        }

        // If there is no network, then let's not download it.
        if(!Utils.isNetworkAvailable(mContext)) {
            if(showProgress) {
                if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
            }
            // Cancelling before execution means onCancelled runs instead of onPostExecute, so the
            // ResponseListener is not called when the network is down.
            super.cancel(true);
            return;
        }

        if(showProgress) {
            if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();

            // Showing a dialog can throw, for example with a non-activity Context; the exception
            // is swallowed, and the later callbacks cope with a missing or unshown dialog through
            // null checks or by catching.
            try {
                this.progressDialog = new ProgressDialog(mContext) ;
                this.progressDialog.setCancelable(false);
                this.progressDialog.setTitle("Downloading");
                this.progressDialog.setMessage("Downloading file..");
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.progressDialog.show();
            } catch (Exception e) {

            }
        }
    }

    public void setResponseListener(ResponseListener listener) {
        responseListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Network is checked again because it may change between construction and execute.
        if(!Utils.isNetworkAvailable(mContext)) {
            if(showProgress) {
                if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
            }
            super.cancel(true);
        }
    }

    @Override
    protected String doInBackground(DownloadTask... params) {
        downloadTasks = params;

        for (int index = 0; index < downloadTasks.length; index++) {
            System.out.println((index+1) + ":  " + downloadTasks[index].getSourceUri());
        }
        rows = params.length;
        while (current < rows) {
            if(isCancelled()) {
                break;
            }

            HttpURLConnection urlConnection = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                // reset the progress before starting each task
                publishProgress(0);

                // curTask is also read by onProgressUpdate to build its message.
                curTask = downloadTasks[current];
                String sourceUri = curTask.getSourceUri();
                URL url = new URL(sourceUri);
                // The multi-argument URI constructor quotes characters illegal in a URI, so a
                // space in the path becomes %20; passing null drops any fragment.
                URI uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
                url = uri.toURL();

                Log.d(TAG, "downloading url :" +url.toString());

                File desFile = new File(curTask.getDestinationPath());

                urlConnection = (HttpURLConnection) url.openConnection();
                //set the connection timeout to 5 seconds
                urlConnection.setConnectTimeout(5000);
                // A read timeout set once the header is read may not reach the open socket, so one
                // is set now as well.
                urlConnection.setReadTimeout(20000);
                // Reading the header opens the connection. The value is 0 when the header is
                // absent, in which case the file is always downloaded; otherwise the download is
                // skipped only when it equals the local file's modification time.
                long lastModified = urlConnection.getLastModified();
                // Logs the destination file's time, not the server's; a missing file shows as
                // epoch 0.
                Log.d(TAG, "Last-Modified: "+ new Date(desFile.lastModified()));

                if(!desFile.exists() || lastModified == 0 || lastModified != desFile.lastModified()) {
                    // Connect to the resource
                    urlConnection.connect();

                    // Check with target file
                    desFile = new File(curTask.getDestinationPath());

                    // Read timeout scales with the file size.
                    lengthOfFile = urlConnection.getContentLength();
                    curTask.setSrcFileSize(lengthOfFile);
                    // Example: a 100,000-byte file gets 10,000 ms; a 5,000-byte file or an unknown
                    // length of -1 falls to the 2,000 ms floor.
                    int readTimeout = lengthOfFile/10;
                    if(readTimeout < 2000) readTimeout = 2000; // read timeout is at least 2000ms.
                    urlConnection.setReadTimeout(readTimeout);
                    Log.d(TAG, "Lenght of file: " + lengthOfFile);

                    is = new BufferedInputStream(urlConnection.getInputStream());
                    // Bytes go to the downloading path, so this task leaves the destination file
                    // unchanged.
                    os = new FileOutputStream(curTask.getDownloadingPath());

                    byte data[] = new byte[8192];
                    long total = 0;
                    int count;
                    while ((count = is.read(data)) != -1 && !isCancelled()) {
                        total += count;
                        // Example: 4,096 of 8,192 bytes read publishes 50.
                        publishProgress((int) ((total * 100) / lengthOfFile));
                        os.write(data, 0, count);
                    }

                    // Flush the rest.
                    os.flush();

                    // Clean up.
                    os.close();
                    // Both streams are closed here so the file is complete before its time is set;
                    // closeQuietly in finally closes them again without effect.
                    is.close();
                    // The server's time goes on the downloaded file, which the caller renames to
                    // the destination, so the next check finds it up to date unless the server sent
                    // no Last-Modified.
                    new File(curTask.getDownloadingPath()).setLastModified(lastModified);
                    downloadSuccess =  true;

                }else {
                    Log.d(TAG, "File up to date");
                    // Only this skip path clears needUpdate; a downloaded task keeps the true set
                    // by its constructor.
                    curTask.setNeedUpdate(false);
                    // publishProgress again to the listener
                    publishProgress(100);
                    downloadSuccess =  true;
                }
            } catch (Exception e) {
                // A failed task is only logged: downloadSuccess keeps its value and the loop goes
                // on to the next task.
                Log.e(TAG, "download file error : "+ e.toString());
            } finally {
                closeQuietly(os);
                closeQuietly(is);
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Advances after a download, a skip or a failure alike; no task is retried here.
            current++;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if(showProgress) {
            try {
                // Updates are handled later on the UI thread, so current may already equal rows
                // after the last task, and the guard avoids a message such as "4 of 3". Example:
                // current 0 with rows 3 shows "1 of 3".
                if(current<rows) {
                    String fileSize = Utils.toReadableFileSize(lengthOfFile);
                    progressDialog.setMessage("Downloading "+ curTask.getSourceUri()  +"\n\tsize : " + fileSize +
                            "\n\t" + Integer.toString(current + 1) + " of " + Integer.toString(rows));
                }
                progressDialog.setProgress(values[0]);
            } catch (Exception e) {
                Log.d(TAG, "Error on Progress update : "+e.toString());
            }
        }
    }

    @Override
    protected void onCancelled() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        downloadSuccess = false;
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(downloadSuccess) {
            // responseListener must be set through setResponseListener before the task finishes,
            // since it is not null-checked.
            responseListener.responseSuccessfully();
        }else {
            responseListener.responseFailed(new Exception("Download Fail"));
        }

    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    public DownloadTask[] getDownloadTasks() {
        return downloadTasks;
    }

    public void setDownloadTasks(DownloadTask[] downloadTasks) {
        this.downloadTasks = downloadTasks;
    }
}
