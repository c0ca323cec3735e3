/*
 * Builds an XML log of how far a playlist has downloaded and writes it to a file. The constructor
 * parses the revision XML at ConfigManager.REVISION_FULL_PATH, when that file exists, and keeps
 * its "items" elements in static fields shared by every instance. writeDownloadLog turns a
 * playlist and a progress index into a "log" document, copying timestamps from matching revision
 * items, and holds the text. saveDownloadLog writes the held text, so it must follow
 * writeDownloadLog.
 */
package com.fenletor.common;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.fenletor.signage.core.ConfigManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class DownloadLog {

	/**
	 * Text of the last successful writeDownloadLog; saveDownloadLog writes it as it stands.
	 */
	private String downloadLogString = ""; 
	Context mContext;
	private static final String TAG = DownloadLog.class.getSimpleName();
	private static DocumentBuilder builder = null;
	private static Document xml = null;
	private static NodeList nList = null;


	public DownloadLog(Context mContext) {
		this.mContext = mContext;

		try {
			File xmlFile = new File(ConfigManager.REVISION_FULL_PATH);
			// With no revision file the static fields keep whatever an earlier instance parsed.
			if(xmlFile.exists()) {
				builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				xml = builder.parse(xmlFile);
				xml.getDocumentElement().normalize();
				nList = xml.getElementsByTagName("items");				
			}	

		} catch (Exception e) {
			Log.w(TAG, "write log file error : " + e.toString());
		}
	}
	public void writeDownloadLog(String[] playlist, int up_to_index) {

		try {

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			String ns = "";
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

				serializer.startTag(ns, "log");
				// A playlist of 3 with up_to_index 2 gives 3 <= 3, true; with up_to_index 1 it
				// gives false.
				serializer.attribute(ns, "complete", String.valueOf(playlist.length <= (up_to_index+1)));
				
				if(playlist.length <= (up_to_index+1)) {
					SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
					serializer.attribute(ns, "complete_time", sdf.format(new Date()));
				}
				for(int i = 0;  i < playlist.length ; i ++) {
					serializer.startTag(ns, "items");
					// With up_to_index 1, items 0 and 1 get true and item 2 gets false.
					serializer.attribute(ns, "complete", String.valueOf(up_to_index >= i ));
					if(nList != null) {
						for(int j = 0; j < nList.getLength(); j++) {
							Element e = (Element) nList.item(j);
							// The timestamp comes from the revision item whose whole text equals
							// this playlist entry.
							if(playlist[i].equals(e.getTextContent())) {
								serializer.attribute(ns, "timestamp",e.getAttribute("timestamp"));
							}
						}						
					}

					serializer.text(playlist[i]);
					serializer.endTag(ns, "items");
				}
				serializer.endTag(ns, "log");
				serializer.endDocument();
				downloadLogString = writer.toString();

			} catch (Exception e) {
				// On a serializer failure downloadLogString keeps its earlier value.
				Debug.write(TAG, "writeXml Error : " + e.toString());
			}

		} catch (Exception e) {
			Log.w(TAG, "write log error : " + e.toString());
		}
	}

	public void saveDownloadLog(File file ) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			try {
				bw.write(downloadLogString);
			} finally {
				bw.close();
			}

		}catch (Exception e ) {
			Log.w(TAG, "save log file error : " + e.toString());
		}

	}
}
