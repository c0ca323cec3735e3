/*
 * Reads a download log XML file from disk into DownloadLogItem records. A missing or empty file,
 * or any parse or structure error, yields null rather than a partial list. A readable file whose
 * root version is not "2.0" yields an empty list.
 */
package com.fenletor.download

import android.util.Log
import com.fenletor.common.Debug
import com.fenletor.download.data.DownloadLogItem
import com.fenletor.utils.Utils
import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object DownloadLogParser {
  val TAG: String = DownloadLogParser.javaClass.simpleName

  /**
   * Parses a download log XML file into a list of items.
   * Returns null if the file is missing, empty or cannot be parsed.
   */
  fun parseXml(filePath: String): List<DownloadLogItem>? {
    val file = File(filePath)
    Debug.write(TAG, "log file = " + file.absolutePath)
    // Checked before parsing so a missing or empty file returns null without reaching the XML
    // builder.
    if (!file.exists() || Utils.checkFileIsNullOrEmpty(file)) {
      return null
    }
    var logItemList: MutableList<DownloadLogItem>? = null
    try {
      logItemList = ArrayList()
      val builderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
      val xBuilder: DocumentBuilder = builderFactory.newDocumentBuilder()
      val xDoc = xBuilder.parse(file)
      xDoc.documentElement.normalize()
      val version = xDoc.documentElement.getAttribute("version")
      // Only version "2.0" is read; any other value, or a missing attribute (read as an empty
      // string), skips the loop and returns the empty list.
      if (version == "2.0") {
        val items = xDoc.getElementsByTagName("item")
        for (i in 0 until items.length) {
          val item = items.item(i) as Element
          val path = item.getElementsByTagName("path").item(0).textContent
          // The safe cast lets completeAt be absent and stay null, while path, timestamp and
          // complete must exist or the exception path runs.
          val completeAt = (item.getElementsByTagName("completeAt").item(0) as Element?)?.textContent
          val timestamp = (item.getElementsByTagName("timestamp").item(0) as Element).textContent
          // toBoolean gives true only for "true" in any letter case; anything else, such as "1",
          // becomes false.
          val isComplete = item.getElementsByTagName("complete").item(0).textContent.toBoolean()
          logItemList.add(DownloadLogItem(path, isComplete, timestamp, completeAt))
        }
      }
    } catch (ex: Exception) {
      // A single malformed item discards the whole list, because the method returns null here.
      Log.e(TAG, "parseXml error: ", ex)
      return null
    }
    return logItemList
  }
}
