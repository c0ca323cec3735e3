/*
 * Downloads a list of tasks in parallel through the system DownloadManager, reports progress for
 * each task and gives one overall result. Callers set the tasks and listeners, call init to get
 * the service, build the optional progress dialog and register a completion receiver, then call
 * start, which requests every task from a background thread. A task that ends by being skipped,
 * failing, being up to date or getting a final completion broadcast adds one entry to
 * completeTasks. finish reports success once that list is at least as long as the task list,
 * counting failed tasks too, and then unregisters the receiver.
 */
package com.fenletor.download;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.fenletor.common.ResponseListener;
import com.fenletor.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * 正确的使用方式
 *  1. setDownloadProgressListener
 *  2. setDownloadTasks
 *  3. setShowProgress
 *  4. setDownloadSubPath
 *  5. setResponseListener
 *  6. init
 *  7. start
 *
 */
public class SimultaneousDownloadManager {
	private static final String TAG = SimultaneousDownloadManager.class.getSimpleName();
	private static volatile SimultaneousDownloadManager instance = null;
	private Context context;
	private ArrayList<DownloadTask> downloadTasks;
	private BroadcastReceiver receiver;
	private DownloadManager downloadManager;
	/**
	 * Only the number of entries matters to finish. Tasks that end without a DownloadManager
	 * broadcast add a random id here instead of a real download id.
	 */
	private ArrayList<Long> completeTasks;
	/**
	 * Set under the instance lock so the success callback and teardown in finish run at most once.
	 */
	private boolean finished;
	private DownloadFileTask.DownloadProgressListener downloadProgressListener;
	private ProgressDialog progressDialog;
	// is show progress
	private boolean showProgress = false;
	// download file to external sub path
	private String downloadSubPath = "";
	// downloaded success or fail response listener
	private ResponseListener responseListener;

	public SimultaneousDownloadManager(Context context) {
		this.context = context;
	}

	/**
	 * Must run after setDownloadTasks and setShowProgress, because the dialog's maximum is the
	 * task count. Returns false and reports failure when the download service is unavailable.
	 */
	public boolean init() {
		completeTasks = new ArrayList<>();
		finished = false;
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager == null) {
			if (this.responseListener != null) {
				this.responseListener.responseFailed(new Exception("no download service"));
			}
			return false;
		}

		if (showProgress) {
			progressDialog = new ProgressDialog(this.context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle("Downloading");
			progressDialog.setMessage("Downloading files...");
			progressDialog.setMax(this.downloadTasks.size());
			progressDialog.setCancelable(false);

			//show progressDialog bottom
			Window window = progressDialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.BOTTOM;
			// Clearing the dim flag keeps the screen behind the bottom-aligned dialog undimmed.
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(wlp);
		}

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.i(TAG, "onReceive: " + action);
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// A missing extra gives 0. That id matches no enqueued task, so taskResult is
					// null and taskIdx is -1 for the listeners.
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadTask taskResult = findTaskById(downloadId);
					int taskIdx = downloadTasks.indexOf(taskResult);

					synchronized (SimultaneousDownloadManager.this) {
						// A repeated broadcast for an id that already finished is ignored, so it
						// is not counted twice.
						if (completeTasks.contains(downloadId)) return;
					}
					if (null != taskResult) {
						// Each completion broadcast counts as one attempt toward the retry limit.
						taskResult.setExecutionCount(taskResult.getExecutionCount() + 1);
					}

					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					Cursor c = downloadManager.query(query);
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						String mUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex) && mUri != null) {
							Uri uri = Uri.parse(mUri);
							if (taskResult != null) {
								File downloadedFile = new File(uri.getPath());

								// A source size of -1 means the server gave no length, so the size
								// check is skipped and the file is accepted.
								if (taskResult.getSrcFileSize() != -1L &&
									downloadedFile.length() != taskResult.getSrcFileSize()
								) {
									// With maxNrRetries 2, the first two mismatched broadcasts
									// give counts 1 and 2 and request again. The third gives 3 and
									// fails, so there are at most three downloads.
									if (taskResult.getExecutionCount() <= taskResult.getMaxNrRetries()) {
										c.close();
										String errorMessage = "failed!  id:" + downloadId + " - size not match! downloaded file size : " + downloadedFile.length() +
											" remote file size : " + taskResult.getSrcFileSize();
										errorMessage += "\n" + taskResult.getSourceUri();
										Log.i(TAG, errorMessage);
										if (null != downloadProgressListener) {
											downloadProgressListener.OnFail(taskIdx, errorMessage);
										}
										// The retry runs off this receiver callback because
										// requestDownload opens a network connection. It returns
										// before addCompleteTask, so the task still counts as
										// pending.
										new Thread(() -> requestDownload(taskResult)).start();
										return;
									}

									String errorMessage = "failed!  id:" + downloadId + " - exceeded max number of retries : " + taskResult.getMaxNrRetries() + "\n" + taskResult.getSourceUri();
									Log.i(TAG, errorMessage);
									if (null != downloadProgressListener) {
										downloadProgressListener.OnFail(taskIdx, errorMessage);
									}
								} else {
									File destFile = new File(taskResult.getDownloadingPath());
									// The local file takes the remote timestamp and is then moved
									// from the download directory to the task's final path.
									downloadedFile.setLastModified(taskResult.getSrcLastModified());
                                    downloadedFile.setExecutable(true, false);
                                    downloadedFile.renameTo(destFile);
									Log.i(TAG, "complete id:" + downloadId + " lengthOfFile " + destFile.length() + "\n" + uri.getPath());
								}
							}
						} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
							String errorMessage = "failed!  id:" + downloadId;
							if (taskResult != null) {
								errorMessage += "\n" + taskResult.getSourceUri();
							}
							Log.i(TAG, errorMessage);
							if (null != downloadProgressListener) {
								downloadProgressListener.OnFail(taskIdx, errorMessage);
							}
						} else {
							String errorMessage = "failed!  id:" + downloadId + " status " + c.getInt(columnIndex);
							if (taskResult != null) {
								errorMessage += "\n" + taskResult.getSourceUri();
							}
							Log.i(TAG, errorMessage);
							if (null != downloadProgressListener) {
								downloadProgressListener.OnFail(taskIdx, errorMessage);
							}
						}
						// OnFinish is called after every outcome, including the failures reported
						// above.
						if (null != downloadProgressListener) {
							downloadProgressListener.OnFinish(taskIdx);
						}
					}
					// Progress and completion are recorded even when the query returns no row.
					if (showProgress) {
						progressDialog.incrementProgressBy(1);
					}
					addCompleteTask(downloadId);
					c.close();
					finish();
				}
			}
		};
		context.registerReceiver(
			receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		return true;
	}

	/**
	 * Needs init to have succeeded first. With an empty task list it does nothing, and no callback
	 * fires.
	 */
	public void start() {
		if (downloadTasks.size() > 0) {
			try {
				if (showProgress) {
					progressDialog.show();
				}
			} catch (Exception e) {
				Log.w(TAG, "start error: ", e);
			}
			// Without a network the receiver is unregistered and failure is reported, so finish is
			// never reached.
			if (!Utils.isNetworkAvailable(context)) {
				destroy();
				if (showProgress && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (null != responseListener) {
					responseListener.responseFailed(new Exception("network is not available"));
				}
				return;
			}
			new Thread(() -> {
				for (DownloadTask downloadTask : downloadTasks) {
					requestDownload(downloadTask);
				}
			}).start();
		}
	}

	/**
	 * Can be called more than once. The receiver is set to null after the first call, so later
	 * calls skip unregistering.
	 */
	public void destroy() {
    	if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
				Log.i(TAG, "destroy: unregisterReceiver success");
			} catch (Exception e) {
				e.printStackTrace();
			}
			receiver = null;
		}
	}

	/**
	 * With three tasks, the success path runs when the third entry is added. Later calls see
	 * finished set and do nothing.
	 */
	public synchronized void finish() {
		if (!finished && downloadTasks.size() <= completeTasks.size()) {
			finished = true;
			Log.i(TAG, "finish: ");
			destroy();
			if (showProgress && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (null != responseListener) {
				responseListener.responseSuccessfully();
			}
		}
	}

	private synchronized void addCompleteTask(long id) {
		completeTasks.add(id);
	}

	/**
	 * Runs on a worker thread. It either ends the task at once, adding a completion entry and
	 * calling finish, or enqueues it and leaves completion to the receiver.
	 */
	private void requestDownload(DownloadTask downloadTask) {
		try {
			String url = downloadTask.getSourceUri();
			int taskIdx = downloadTasks.indexOf(downloadTask);

			if (!Utils.checkUrlExistable(url)) {
				// skipped download, mark as complete
				downloadTask.setNeedUpdate(false);
				addCompleteTask(new Random().nextLong());
				if (showProgress) {
					progressDialog.incrementProgressBy(1);
				}
				String errorMessage = "failed! Connection error " + url;
				Log.i(TAG, errorMessage);
				if (null != downloadProgressListener) {
					downloadProgressListener.OnFail(taskIdx, errorMessage);
				}
				finish();
				return;
			}

			if (!Utils.checkURI(url) &&
				(!URLUtil.isHttpUrl(url) || !URLUtil.isHttpsUrl(url))
			) {
				// skipped download, mark as complete
				downloadTask.setNeedUpdate(false);
				addCompleteTask(new Random().nextLong());
				if (showProgress) {
					progressDialog.incrementProgressBy(1);
				}
				String errorMessage = "failed! The url is invalid " + url;
				Log.i(TAG, errorMessage);
				if (null != downloadProgressListener) {
					downloadProgressListener.OnFail(taskIdx, errorMessage);
				}
				finish();
				return;
			}

			// Only response headers are read here to get the remote size and timestamp. The
			// connection is closed before any download is enqueued.
			HttpURLConnection connection = (HttpURLConnection) Utils.encodeURI(new URL(url)).toURL().openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(20000);
			// The size is -1 when the response has no length header.
			downloadTask.setSrcFileSize(connection.getContentLength());
			downloadTask.setSrcLastModified(connection.getLastModified());
			connection.disconnect();

			Log.i(TAG, "getSrcLastModified " + downloadTask.getSrcLastModified() + " getDesLastModified " + downloadTask.getDesLastModified());
			Log.i(TAG, "getSrcFileSize " + downloadTask.getSrcFileSize() + " getDesFileSize " + downloadTask.getDesFileSize());

			// A remote timestamp of 0 means none was sent. The file is then always downloaded
			// again, even if the sizes match.
			if (downloadTask.getSrcLastModified() != 0 && downloadTask.getSrcLastModified() == downloadTask.getDesLastModified() &&
				downloadTask.getSrcFileSize() == downloadTask.getDesFileSize()) {
				downloadTask.setNeedUpdate(false);
				addCompleteTask(new Random().nextLong());
				if (showProgress) {
					progressDialog.incrementProgressBy(1);
				}
				if (null != downloadProgressListener) {
					downloadProgressListener.OnFinish(taskIdx);
				}
				Log.i(TAG, "file up to date" + "\n" + url);
				finish();
			} else {
				URL url2 = new URL(downloadTask.getSourceUri());
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Utils.encodeURI(url2).toString()));
				request.setVisibleInDownloadsUi(false);
				request.addRequestHeader("user-agent", "goSignage/1");
				// The file is written under the public Downloads directory, in downloadSubPath,
				// with the task's destination name. The receiver later moves it to the downloading
				// path.
				request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS,
					downloadSubPath + File.separator + downloadTask.getDestinationFileName()
				);
				long downloadId = downloadManager.enqueue(request);
				Log.i(TAG, "request  id:" + downloadId + " lengthOfFile " + downloadTask.getSrcFileSize() + "\n" + downloadTask.getSourceUri());
				// Storing the id lets findTaskById match the completion broadcast to this task.
				downloadTask.setDownloadId(downloadId);
			}

        } catch (Exception e) {
            Log.i(TAG, "requestDownload: ", e);
			// skipped download, mark as complete
			addCompleteTask(new Random().nextLong());
			if (showProgress) {
				progressDialog.incrementProgressBy(1);
			}
			finish();
        }

    }

	public void setDownloadProgressListener(DownloadFileTask.DownloadProgressListener downloadProgressListener) {
        this.downloadProgressListener = downloadProgressListener;
    }



    /**
     * Linear scan of the tasks. Returns null when no task holds this download id.
     */
    private DownloadTask findTaskById(long downloadId) {
	    for (DownloadTask task : downloadTasks) {
	    	if (task.getDownloadId() == downloadId)
				return task;
		}
	    return null;
    }

	public DownloadTask[] getDownloadTasks() {
		return downloadTasks.toArray(new DownloadTask[0]);
	}

	/**
	 * The tasks are copied into a new list, so the index positions given to the listeners follow
	 * the array's order.
	 */
	public void setDownloadTasks(DownloadTask[] downloadTaskArray) {
		this.downloadTasks = new ArrayList<>(Arrays.asList(downloadTaskArray));
	}

	public ResponseListener getResponseListener() {
		return responseListener;
	}

	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public String getDownloadSubPath() {
		return downloadSubPath;
	}

	public void setDownloadSubPath(String downloadSubPath) {
		this.downloadSubPath = downloadSubPath;
	}
}
