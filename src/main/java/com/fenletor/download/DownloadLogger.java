/*
 * Records the outcome of each file in a download batch and serializes it as XML or JSON. The
 * constructor creates one log item per revision item in the same order, so the taskIndex passed to
 * completeDownloadLog and failDownloadLog must be the item's position in that list. Those methods
 * stamp the item with the current time in ISOPattern; saveDownloadLog writes the XML from toXml to
 * a file, and toJson serializes the log through Gson with the counts added.
 */
package com.fenletor.download;

import android.util.Log;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenletor.download.data.DownloadLog;
import com.fenletor.download.data.DownloadLogItem;
import com.fenletor.download.data.DownloadRevisionItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class DownloadLogger {

    private static final String TAG = DownloadLogger.class.getSimpleName();

    private DownloadLog  downloadLog;
    /**
     * SSS adds milliseconds and Z a numeric offset such as +0100 with no colon.
     */
    private String ISOPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public DownloadLogger(String playlist, String downloadUrl, List<DownloadRevisionItem> downloadRevisionItems){
        downloadLog = new DownloadLog(playlist,downloadUrl);
        for (DownloadRevisionItem item: downloadRevisionItems) {
            downloadLog.getDownloadLogItemList().add(new DownloadLogItem(item.getPath(), item.getTimestamp()));
        }
    }

    /**
     * taskIndex must be within the item list; marking the same item again overwrites its state and
     * time.
     */
    public void completeDownloadLog(int taskIndex){
        downloadLog.getDownloadLogItemList().get(taskIndex).setComplete(true);
        // A new formatter per call, since SimpleDateFormat is not thread-safe and must not be
        // shared.
        SimpleDateFormat formatter = new SimpleDateFormat(ISOPattern);
        downloadLog.getDownloadLogItemList().get(taskIndex).setCompleteAt(formatter.format(new Date()));
    }

    /**
     * Unlike completeDownloadLog it also sets errorMsg, which toXml writes only when it is
     * non-null.
     */
    public void failDownloadLog(int taskIndex, String errorMsg){
        downloadLog.getDownloadLogItemList().get(taskIndex).setComplete(false);
        SimpleDateFormat formatter = new SimpleDateFormat(ISOPattern);
        downloadLog.getDownloadLogItemList().get(taskIndex).setCompleteAt(formatter.format(new Date()));
        downloadLog.getDownloadLogItemList().get(taskIndex).setErrorMsg(errorMsg);
    }

    /**
     * Failures are only logged, so the caller cannot tell whether the file was written. If write()
     * throws, the writer is still closed.
     */
    public void saveDownloadLog(File logFile){
        try {
            downloadLog.setFileName(logFile.getName());
            String message  = toXml();
            Writer output = null;
            output = new BufferedWriter(new FileWriter(logFile));
            try {
                output.write(message);
            } finally {
                output.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "save log file error : ", e);
        }
    }

    /**
     * Each item is written as complete, then completeAt and errorMsg when present, then path and
     * timestamp; the root log carries version 2.0 and both counts as attributes.
     */
    public String toXml() throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSerializer.startTag("", "log");
        xmlSerializer.attribute("","version","2.0");
        xmlSerializer.attribute("","numOfComplete",String.valueOf(downloadLog.getNumOfComplete()));
        xmlSerializer.attribute("","numOfTask",String.valueOf(downloadLog.getNumOfTask()));
        xmlSerializer.startTag("","token");
        xmlSerializer.text(downloadLog.getToken());
        xmlSerializer.endTag("","token");
        xmlSerializer.startTag("","playlistName");
        xmlSerializer.text(downloadLog.getPlaylistName());
        xmlSerializer.endTag("","playlistName");
        xmlSerializer.startTag("","downloadUrl");
        xmlSerializer.text(downloadLog.getDownloadUrl());
        xmlSerializer.endTag("","downloadUrl");
        xmlSerializer.startTag("","items");

        for (DownloadLogItem item : downloadLog.getDownloadLogItemList()){
            xmlSerializer.startTag("","item");
            xmlSerializer.startTag("","complete");
            xmlSerializer.text(String.valueOf(item.getComplete()));
            xmlSerializer.endTag("","complete");

            // Null values are left out as elements rather than written empty.
            if(item.getCompleteAt() != null){
                xmlSerializer.startTag("","completeAt");
                xmlSerializer.text(item.getCompleteAt());
                xmlSerializer.endTag("","completeAt");
            }

            if(item.getErrorMsg() != null){
                xmlSerializer.startTag("","errorMsg");
                xmlSerializer.text(item.getErrorMsg());
                xmlSerializer.endTag("","errorMsg");
            }

            xmlSerializer.startTag("","path");
            xmlSerializer.text(item.getPath());
            xmlSerializer.endTag("","path");

            xmlSerializer.startTag("","timestamp");
            xmlSerializer.text(String.valueOf(item.getTimestamp()));
            xmlSerializer.endTag("","timestamp");

            xmlSerializer.endTag("","item");
        }
        xmlSerializer.endTag("","items");
        xmlSerializer.endTag("", "log");
        xmlSerializer.endDocument();
        return writer.toString();
    }

    public String toJson(){
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonElement jsonElement =gson.toJsonTree(downloadLog, DownloadLog.class);
        // Gson serializes fields, not getter results, so the values of getNumOfComplete and
        // getNumOfTask are added as properties; addProperty replaces any field of the same name.
        if(jsonElement.isJsonObject()) {
            JsonObject jobject = (JsonObject) jsonElement;
            jobject.addProperty("numOfComplete", downloadLog.getNumOfComplete());
            jobject.addProperty("numOfTask", downloadLog.getNumOfTask());
        }
        return gson.toJson(jsonElement);
    }
}
