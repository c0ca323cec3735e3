package com.fenletor.download.data

import java.io.File

data class DownloadRevisionItem(var path: String, var timestamp: String) {
    // Any path ending up at config.xml maps to the root config file locally
    fun getLocalPath(): String {
        // This is a suffix match, so "/a/config.xml.bak" does not map here.
        if(path.endsWith("${File.separator}config.xml")) {
            return "${File.separator}config.xml"
        }
        return path
    }
}
