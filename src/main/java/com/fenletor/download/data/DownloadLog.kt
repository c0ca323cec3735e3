/*
 * Tracks the download of one playlist as a list of per-file items, counting all items as tasks and
 * only those marked complete as done.
 */
package com.fenletor.download.data

import com.google.common.base.Predicate
import com.google.common.collect.Collections2
import com.fenletor.utils.Utils

data class DownloadLog(var playlistName: String, var downloadUrl: String) {
    var token: String = Utils.generateTimeToken()
    var fileName: String? = null
    var downloadLogItemList: List<DownloadLogItem> = ArrayList()
    fun getNumOfTask(): Int {
        return downloadLogItemList.size
    }
    fun getNumOfComplete(): Int {
        // Only a complete flag of exactly true counts, so items still null or false are excluded.
        return Collections2.filter(downloadLogItemList, Predicate {
            it?.complete == true
        }).size
    }
}
