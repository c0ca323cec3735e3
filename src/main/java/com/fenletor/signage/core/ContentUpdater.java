/*
 * Keeps local signage content in step with a server by comparing two revision files.
 * downloadCoreFile fetches the panel file and then the playlist's revision file into the download
 * folder, and moves each into the project folder. The revision file is stored under
 * REVISION2_FILE_NAME. getDownloadList and getRemoveList compare that new revision against the old
 * one, the files on disk and the latest download log, to decide what to fetch and what to delete.
 * end then moves the new revision onto the old path, so the next comparison starts from it.
 */
package com.fenletor.signage.core;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.fenletor.common.Debug;
import com.fenletor.download.DownloadLogParser;
import com.fenletor.download.DownloadRevisionParser;
import com.fenletor.download.data.DownloadLogItem;
import com.fenletor.download.data.DownloadRevision;
import com.fenletor.download.data.DownloadRevisionItem;
import com.fenletor.signage.R;
import com.fenletor.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static com.fenletor.signage.core.ConfigManager.*;

public class ContentUpdater
{
    /**
     * Used only to look up the localized error messages thrown by downloadCoreFile.
     */
    private Context                          mContext;
    private static String                    TAG = ContentUpdater.class.getSimpleName();

    public ContentUpdater(Context context)
    {
        mContext = context;
    }

    /**
     * The revision file is tried only after the panel file succeeds. Either failure logs a warning
     * and throws an Exception carrying the localized message; the revision message is filled in
     * with the playlist name.
     */
    public void downloadCoreFile() throws Exception
    {
        if (!downloadFile(PANEL_FILE_NAME, LOCAL_DOWNLOAD_FOLDER + PANEL_FILE_NAME))
        {
            final String errMsg = mContext.getString(R.string.sys_error_syncFile_dl_panel_xml_fail);
            Log.w(TAG, errMsg);
            throw new Exception(errMsg);
        }
        else
        {
            String playlistName = ConfigManager.getInstance().getPlaylistName();
            // The remote path is built from the separator, the playlist name and
            // REVISION_FILE_NAME. It is saved under REVISION2_FILE_NAME, so the previous revision
            // file stays in place for comparison.
            if (!downloadFile(File.separator + playlistName + REVISION_FILE_NAME, LOCAL_DOWNLOAD_FOLDER + REVISION2_FILE_NAME))
            {
                final String errMsg = mContext.getString(R.string.sys_error_syncFile_dl_revision_xml_fail,
                                                         playlistName);
                Log.w(TAG, errMsg);
                throw new Exception(errMsg);
            }
        }
    }

    /**
     * Returns null when the new revision file is missing or empty, and the whole new list on first run. Otherwise it
     * returns new items whose path is new, whose timestamp changed, whose local file is missing,
     * or which the latest log marks as incomplete.
     */
    public List<DownloadRevisionItem> getDownloadList()
    {
        List<DownloadRevisionItem> downlist = new ArrayList<DownloadRevisionItem>();
        List<DownloadLogItem> failList = null;
        // Both revisions are parsed from disk on every call; oldRevision is whatever end last
        // moved into place.
        DownloadRevision oldRevision = DownloadRevisionParser.INSTANCE.parseXml(REVISION_FULL_PATH);
        DownloadRevision newRevision = DownloadRevisionParser.INSTANCE.parseXml(REVISION2_FULL_PATH);
        // Only the most recently modified file in LOCAL_LOG_DIR is read. With no log, failList
        // stays null and the incomplete-download check below is skipped.
        File log = Utils.getlastFileModified(LOCAL_LOG_DIR);
        if (log != null)
            failList = DownloadLogParser.INSTANCE.parseXml(log.getAbsolutePath());

        Debug.write(TAG, "get download list");
        if (newRevision == null)
            return null;
        // On first run every new item is returned, without checking local files or the log.
        if (oldRevision == null) //first run
        {
            return newRevision.getItemList();
        }
        else
        {
            for (final DownloadRevisionItem item : newRevision.getItemList())
            {
                // Matches an old item with the same local path, ignoring case, but a different
                // timestamp, which means the content changed.
                Optional<DownloadRevisionItem> sameItem = Iterables.tryFind(oldRevision.getItemList(), new Predicate<DownloadRevisionItem>()
                {
                    @Override
                    public boolean apply(DownloadRevisionItem item2)
                    {
                        return item2.getLocalPath().equalsIgnoreCase(item.getLocalPath()) && !item2.getTimestamp().equalsIgnoreCase(item.getTimestamp());
                    }
                });

                if (sameItem.isPresent())
                {
                    downlist.add(item);
                }

                // No old item with this local path means the item is new. This check and the
                // previous one cannot both match, so at most one of them adds the item.
                Optional<DownloadRevisionItem> sameItem2 = Iterables.tryFind(oldRevision.getItemList(), new Predicate<DownloadRevisionItem>()
                {
                    @Override
                    public boolean apply(DownloadRevisionItem item2)
                    {
                        return item2.getLocalPath().equalsIgnoreCase(item.getLocalPath());
                    }
                });

                if (!sameItem2.isPresent())
                {
                    downlist.add(item);
                }

                // Any path ending in CONFIG_FILE_NAME is checked at LOCAL_PROJECT_DIR +
                // CONFIG_FILE_NAME instead of its listed path.
                String checkPath = item.getPath();
                if (checkPath.endsWith(CONFIG_FILE_NAME))
                {
                    checkPath = CONFIG_FILE_NAME;
                }

                // This existence check uses getPath, while the revision matching above uses
                // getLocalPath.
                File localFile = new File(LOCAL_PROJECT_DIR + checkPath);

                // The contains guard keeps each item in downlist once, even when several
                // conditions hold for it.
                if (!localFile.exists() && !downlist.contains(item))
                {
                    downlist.add(item);
                }
                if (failList != null)
                {
                    Optional<DownloadLogItem> failItem = Iterables.tryFind(failList, new Predicate<DownloadLogItem>()
                    {
                        @Override
                        public boolean apply(DownloadLogItem input)
                        {
                            // A log entry counts only when its path matches, ignoring case, and it
                            // is not marked complete.
                            return input.getPath().equalsIgnoreCase(item.getPath()) && !input.getComplete();
                        }
                    });
                    if (failItem.isPresent() && !downlist.contains(item))
                    {
                        downlist.add(item);
                    }
                }
            }
        }
        for (int i = 0; i < downlist.size(); i++)
        {
            Debug.write(TAG, "File to download #" + i + " " + downlist.get(i));
        }
        Debug.write(TAG, "get download list finish");
        return downlist;
    }

    /**
     * Returns the absolute paths of files under LOCAL_PROJECT_DIR that are neither listed in the
     * new revision nor system files. When either revision fails to parse, nothing is compared and
     * an empty array is returned.
     */
    public String[] getRemoveList()
    {
        List<String> fullpath = new ArrayList<String>();

        DownloadRevision oldRevision = DownloadRevisionParser.INSTANCE.parseXml(REVISION_FULL_PATH);
        DownloadRevision newRevision = DownloadRevisionParser.INSTANCE.parseXml(REVISION2_FULL_PATH);
        Debug.write(TAG, "get remove list");

        // listAllFiles skips every entry named "log", so those files are never offered for
        // removal.
        ArrayList<File> localFiles = listAllFiles(new File(LOCAL_PROJECT_DIR)); //list all files in local dir
        if (oldRevision != null && newRevision != null)
        {
            // The files to keep; whatever remains in localFiles is returned for removal.
            List<File> filesToKeep = new ArrayList<File>();
            for (final File removeFile : localFiles)
            {
                String removePath = removeFile.getAbsolutePath();

                // Find files in use
                Optional<DownloadRevisionItem> file = Iterables.tryFind(newRevision.getItemList(), new Predicate<DownloadRevisionItem>()
                {
                    @Override
                    public boolean apply(DownloadRevisionItem input)
                    {
                        // Compares the absolute path with LOCAL_PROJECT_DIR plus the local path
                        // exactly and with case, unlike the case-insensitive matching in
                        // getDownloadList.
                        return removePath.equals(LOCAL_PROJECT_DIR + input.getLocalPath());
                    }
                });
                if (file.isPresent())
                {
                    filesToKeep.add(removeFile);
                }

                // Find system file
                if (removePath.equals(PREF_FULL_PATH) ||
                        removePath.equals(REVISION_FULL_PATH) ||
                        removePath.equals(REVISION2_FULL_PATH) ||
                        removePath.equals(PANEL_FULL_PATH))
                {
                    Debug.write(TAG, "System file : " + removePath);
                    filesToKeep.add(removeFile);
                }
            }
            for (int i = 0; i < filesToKeep.size(); i++)
            {
                Debug.write(TAG, "File is in use #" + i + " " + filesToKeep.get(i).getAbsolutePath());
            }

            // removeAll drops every entry equal to a kept file, so a file added to filesToKeep
            // twice causes no extra work.
            localFiles.removeAll(filesToKeep);

            for (int i = 0; i < localFiles.size(); i++)
            {
                Debug.write(TAG, "Unused file #" + i + " " + localFiles.get(i).getAbsolutePath());
                fullpath.add(localFiles.get(i).getAbsolutePath());
            }
        }
        Debug.write(TAG, "get remove list finish");
        if (fullpath.size() == 0)
            Log.i(TAG, "no file need to remove");
        for (int i = 0; i < fullpath.size(); i++)
        {
            Log.i(TAG, "remove " + fullpath.get(i));
        }
        // Gives an empty array, never null, when nothing is to be removed.
        return fullpath.toArray(new String[0]);
    }

    public String[] getFullList()
    {
        // Reads the old revision path, which after end holds the most recently promoted revision.
        return DownloadRevisionParser.INSTANCE.parseXml(REVISION_FULL_PATH).getItemArray();
    }

    /**
     * Collects regular files beneath folder recursively, in listFiles order. It returns null when
     * folder is not a directory, and the recursion checks for that. The "log" filter applies at
     * every level, so files and directories with that name are skipped anywhere in the tree.
     */
    public ArrayList<File> listAllFiles(File folder)
    {
        ArrayList<File> fullPaths = new ArrayList<File>();
        if (folder.isDirectory())
        {
            for (File file : folder.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    return !(filename.equals("log"));
                }
            }))
            {
                if (file.isFile())
                {
                    fullPaths.add(file);
                }
                else
                {
                    ArrayList<File> subFiles = listAllFiles(file);
                    if (subFiles != null)
                    {
                        fullPaths.addAll(subFiles);
                    }
                }
            }
        }
        else
            return null;

        return fullPaths;
    }

    /**
     * Returns true only when the URL passes the existence check and the whole body has been
     * copied. Any exception is logged and turns into false.
     */
    private boolean downloadFile(String downloadPath, String downloadLocalPath)
    {
        try
        {
            String serverUrl = ConfigManager.getInstance().getServerUrl();
            // The server URL and downloadPath are joined, then passed through Utils.encodeURI
            // before the connection is opened.
            URL dlurl = Utils.encodeURI(new URL(serverUrl + downloadPath)).toURL();

            Debug.write(TAG, String.format("Download : %1$s", serverUrl + downloadPath));
            if (Utils.checkUrlExistable(dlurl.toString()))
            {
                // The target file is created empty before connecting; the FileOutputStream below
                // then truncates it and writes to it.
                File tmpFile = new File(LOCAL_PROJECT_DIR + downloadLocalPath);
                tmpFile.createNewFile();

                long startTime = System.currentTimeMillis();
                Debug.write(TAG, "download begining");

                Debug.write(TAG, "download url:" + dlurl);
                Debug.write(TAG, "downloaded file name:" + downloadPath + " as " + downloadLocalPath);

                /* Open a connection to that URL. */
                URLConnection ucon = dlurl.openConnection();
                // Allows 5 seconds to connect and at most 20 seconds between reads.
                ucon.setConnectTimeout(5000);
                ucon.setReadTimeout(20000);
                ucon.connect();

                // The content length is only logged. It can be -1 when the server omits it, and
                // the copy loop reads to end of stream either way.
                int lenghtOfFile = ucon.getContentLength();
                Debug.write(TAG, "Length of file: " + lenghtOfFile);

                /* Define InputStreams to read from the URLConnection. */
                String filename = LOCAL_PROJECT_DIR + downloadLocalPath;
                Debug.write(TAG, "init input stream!");
                InputStream is = new BufferedInputStream(ucon.getInputStream());
                try
                {
                    Debug.write(TAG, "init output stream!");
                    OutputStream fos = new FileOutputStream(LOCAL_PROJECT_DIR + downloadLocalPath);
                    try
                    {
                        Debug.write(TAG, "Save file to : " + filename);

                        byte[] buffer = new byte[2048];
                        long totalSize = 0;
                        int bytesRead;
                        // Copies in 2048-byte chunks until read returns -1; totalSize counts the
                        // bytes actually written.
                        while ((bytesRead = is.read(buffer)) != -1)
                        {
                            totalSize += bytesRead;
                            fos.write(buffer, 0, bytesRead);
                        }
                        Debug.write(TAG, String.format("File size %1$s", Utils.toReadableFileSize(totalSize)));

                        fos.flush();
                    }
                    finally
                    {
                        // The nested finally blocks close the output and then the input, even when
                        // the copy throws.
                        fos.close();
                    }
                }
                finally
                {
                    is.close();
                }

                long finishTime = System.currentTimeMillis();
                // Whole seconds, so for example 2500 ms is logged as 2 sec.
                long totalTime = (finishTime - startTime) / 1000;
                Debug.write(TAG, String.format("download ready in %1$d sec", totalTime));

                // Removes every occurrence of LOCAL_DOWNLOAD_FOLDER from the local path and
                // renames the file. For example, LOCAL_DOWNLOAD_FOLDER + PANEL_FILE_NAME moves to
                // LOCAL_PROJECT_DIR + PANEL_FILE_NAME.
                new File(LOCAL_PROJECT_DIR + downloadLocalPath).renameTo(new File(LOCAL_PROJECT_DIR + downloadLocalPath.replace(LOCAL_DOWNLOAD_FOLDER, "")));
                return true;
            }
            else
                return false;
        }
        catch (Exception e)
        {
            Log.e(TAG, "download File error :", e);
            return false;
        }
    }

    /**
     * Creates both revision files empty if they are missing, then renames the new one onto the old
     * revision path. The next getDownloadList and getRemoveList then compare against it. Errors
     * are logged, not thrown.
     */
    public void end()
    {
        try
        {
            File rev1 = new File(REVISION_FULL_PATH);
            if (!rev1.exists())
                rev1.createNewFile();
            File rev2 = new File(REVISION2_FULL_PATH);
            if (!rev2.exists())
                rev2.createNewFile();

            rev2.renameTo(rev1);

        }
        catch (Exception e)
        {
            Log.e(TAG, "finish error : " + e.toString());
        }
    }

    /**
     * Returns true when the old revision file exists and parses, even if some listed files are
     * missing; those are only logged and reported through SubmitLogManager. Returns false when the
     * file is absent or any exception occurs.
     */
    public static boolean checkContentExist()
    {
        try
        {
            File rev = new File(REVISION_FULL_PATH);
            if (rev.exists())
            {
                DocumentBuilderFactory builderFactory =
                        DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = builderFactory
                        .newDocumentBuilder();
                Document document = builder.parse(rev);
                document.getDocumentElement().normalize();

                // The text of each "items" element is taken as a path relative to
                // LOCAL_PROJECT_DIR.
                NodeList nList = document.getElementsByTagName("items");

                for (int i = 0; i < nList.getLength(); i++)
                {
                    Element value = ((Element) nList.item(i));
                    File checkfile = new File(LOCAL_PROJECT_DIR + value.getTextContent());

                    if (value.getTextContent().endsWith(CONFIG_FILE_NAME))
                    {
                        // config entries are checked at the fixed config path
                        checkfile = new File(CONFIG_FULL_PATH);
                    }
                    Debug.write(TAG, "check file path : " + checkfile.getAbsolutePath());
                    if (!checkfile.exists())
                    {
                        Log.w(TAG, checkfile.getAbsolutePath() + " not exist!");
                        SubmitLogManager.getInstance().init()
                                        .setAction("fileNotExist")
                                        .setDetail(checkfile.getAbsolutePath() + " not exist!")
                                        .start();
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            Debug.write(TAG, "checkContentExist error", e);
        }
        return false;
    }
}
