/*
 * Holds a revision's items and update time, and turns the items into an array of their paths.
 */
package com.fenletor.download.data

import com.google.common.base.Function
import com.google.common.collect.Lists

data class DownloadRevision(var itemList: ArrayList<DownloadRevisionItem> = ArrayList()) {
    var updateAt: String? = null
    fun getItemArray(): Array<String> {
        // Paths keep list order, and the lazy transformed view is copied into a fresh array.
        return Lists.transform(itemList, Function { input: DownloadRevisionItem? ->
            input!!.path
        }).toTypedArray()
    }
}
