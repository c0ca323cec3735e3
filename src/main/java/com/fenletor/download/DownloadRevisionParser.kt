/*
 * Reads a download revision XML file into a DownloadRevision holding its update time and a list of
 * (text, timestamp) items. A missing or empty file returns null. A parse error is only logged, so
 * the caller may still get a revision object that is empty or only partly filled.
 */
package com.fenletor.download

import android.util.Log
import com.fenletor.common.Debug
import com.fenletor.download.data.DownloadRevision
import com.fenletor.download.data.DownloadRevisionItem
import com.fenletor.utils.Utils
import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object DownloadRevisionParser {
  val TAG: String = DownloadRevisionParser.javaClass.simpleName

  /**
   * Parses a download revision XML file.
   * Returns null if the file is missing or empty; on a parse error the items read so far are kept.
   */
  fun parseXml(filePath: String): DownloadRevision? {
    val file = File(filePath)
    Debug.write(TAG, "revisionFile : " + file.absolutePath)
    if (!file.exists() || Utils.checkFileIsNullOrEmpty(file)) {
      return null
    }
    var revision: DownloadRevision? = null
    try {
      revision = DownloadRevision()
      val builderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
      val xBuilder: DocumentBuilder = builderFactory.newDocumentBuilder()
      val xDoc = xBuilder.parse(file)
      xDoc.documentElement.normalize()
      // A missing update_at attribute is read as an empty string, not null.
      revision.updateAt = xDoc.documentElement.getAttribute("update_at")
      val items = xDoc.getElementsByTagName("items")
      val l = items.length
      for (i in 0 until l) {
        val item = items.item(i) as Element
        // Each "items" element gives one entry: its full text content plus its timestamp
        // attribute, which is an empty string if absent.
        revision.itemList.add(
            DownloadRevisionItem(item.textContent, item.getAttribute("timestamp")))
      }
    } catch (ex: Exception) {
      // No return here, so whatever was added before the failure is still returned.
      Log.e(TAG, "getDownloadList error: ", ex)
    }
    return revision
  }
}
