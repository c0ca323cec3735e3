/*
 * Holds the download and project directory paths that DownloadTask builds its paths from, with
 * setters returning this for chaining. getInstance lazily creates one shared instance, used by
 * every task built without an option, while newInstance gives an independent one.
 */
package com.fenletor.download;

public class DownloadTaskOption {
    private String downloadDir, projectDir;
    /**
     * volatile lets the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile DownloadTaskOption instance;

    public String getDownloadDir() {
        return downloadDir;
    }

    public DownloadTaskOption setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
        return this;
    }

    public String getProjectDir() {
        return projectDir;
    }

    public DownloadTaskOption setProjectDir(String projectDir) {
        this.projectDir = projectDir;
        return this;
    }

    /**
     * Returns a singleton instance of the DownloadTaskOption
     */
    public static DownloadTaskOption getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskOption.class) {
                if (instance == null) {
                    instance = new DownloadTaskOption();
                }
            }
        }
        return instance;
    }

    public static DownloadTaskOption newInstance() {
        return new DownloadTaskOption();
    }

    private DownloadTaskOption(){

    }

}
