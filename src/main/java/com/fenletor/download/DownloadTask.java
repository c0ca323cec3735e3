/*
 * Describes one file to fetch: its source URI, the downloading path where bytes are first written,
 * and the destination path under the project directory. The constructor derives both paths from a
 * DownloadTaskOption, creates the project directory, and snapshots the destination file's
 * modification time and size, each 0 when the file does not exist. The remaining members are
 * accessors through which DownloadFileTask and callers record sizes, update need, status and retry
 * counts.
 */
package com.fenletor.download;

import java.io.File;

public class DownloadTask {
    /**
     * Values kept in status; a new task starts at STATUS_INITIAL.
     */
    public static final int STATUS_INITIAL      = 1;
    public static final int STATUS_DOWNLOADING  = 2;
    public static final int STATUS_COMPLETED    = 3;

    private long downloadId;
    private String sourceUri;
    private String destinationPath;
    private String downloadingPath;
    private long srcLastModified;
    private long desLastModified;
    private long srcFileSize;
    private long desFileSize;
    private boolean needUpdate;
    private int status;
    private String destinationFileName;
    /**
     * Shared singleton by default, replaced only when the constructor receives a non-null option.
     */
    private DownloadTaskOption option = DownloadTaskOption.getInstance();
    private int executionCount;
    private int maxNrRetries = 3; // initial 3 retries

    public DownloadTask(String sourceUri, String projectDirName, String destFileName, DownloadTaskOption option) {
        if(option != null) {
            this.option = option;
        }

        this.sourceUri = sourceUri;
        this.destinationFileName = destFileName;
        // Example: download dir "/dl" and file "a.mp4" give "/dl/a.mp4".
        downloadingPath = this.option.getDownloadDir() + File.separator + destFileName;
        // No separator is added after the project dir, so it must end with one: "/proj/" with
        // "show" and "a.mp4" gives "/proj/show/a.mp4", while "/proj" would give "/projshow/a.mp4".
        destinationPath = this.option.getProjectDir() + projectDirName + File.separator + destFileName;

        // Check project Dir
        File projectDir = new File(this.option.getProjectDir() + projectDirName);
        // Created up front so the destination's parent directory exists before any file is moved
        // there.
        if(!projectDir.exists()) projectDir.mkdirs();

        File destinatonFile = new File(destinationPath);
        // Snapshot taken once here; neither value is refreshed after a download.
        this.desLastModified = destinatonFile.lastModified();
        this.desFileSize = destinatonFile.length();
        this.needUpdate = true;
        this.status = STATUS_INITIAL;
        this.executionCount = 0;
    }
    public DownloadTask(String sourceUri, String projectDirName, String destFileName) {
        this(sourceUri, projectDirName, destFileName,null);
    }
    public DownloadTask(String sourceUri, String projectDirName) {
        // File.getName keeps the text after the last slash, so a source ending in /media/a.mp4
        // gives a.mp4, and any query string stays in the name.
        this(sourceUri, projectDirName, new File(sourceUri).getName());
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public String getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public String getDownloadingPath() {
        return downloadingPath;
    }

    public void setDownloadingPath(String downloadingPath) {
        this.downloadingPath = downloadingPath;
    }

    public long getSrcLastModified() {
        return srcLastModified;
    }

    public void setSrcLastModified(long srcLastModified) {
        this.srcLastModified = srcLastModified;
    }

    public long getDesLastModified() {
        return desLastModified;
    }

    public void setDesLastModified(long desLastModified) {
        this.desLastModified = desLastModified;
    }

    public long getSrcFileSize() {
        return srcFileSize;
    }

    public void setSrcFileSize(long srcFileSize) {
        this.srcFileSize = srcFileSize;
    }

    public long getDesFileSize() {
        return desFileSize;
    }

    public void setDesFileSize(long desFileSize) {
        this.desFileSize = desFileSize;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getDestinationFileName() {
        return destinationFileName;
    }

    public void setDestinationFileName(String destinationFileName) {
        this.destinationFileName = destinationFileName;
    }

    public int getMaxNrRetries() {
        return maxNrRetries;
    }

    public void setMaxNrRetries(int maxNrRetries) {
        this.maxNrRetries = maxNrRetries;
    }

    public int getExecutionCount() {
        return executionCount;
    }

    public void setExecutionCount(int executionCount) {
        this.executionCount = executionCount;
    }
}
