/*
 * Lets DiffUtil compare two lists of webview URL entries. Items match by their url; contents match
 * only if their whole Gson JSON forms are equal. For example, if a field other than url changes,
 * the row counts as changed rather than as removed and inserted.
 */
package com.fenletor.setting

import androidx.recyclerview.widget.DiffUtil
import com.google.gson.Gson
import com.fenletor.model.WebviewUrlInfo

/**
 * DiffUtil callback comparing two lists of webview URL entries.
 */
class WebViewUrlSettingDiffCallback(
    private val oldData: ArrayList<WebviewUrlInfo>,
    private val newData: ArrayList<WebviewUrlInfo>
) : DiffUtil.Callback() {
    /**
     * One Gson instance is reused for every content comparison.
     */
    private val gson: Gson = Gson()

    override fun getOldListSize(): Int {
        return oldData.size
    }

    override fun getNewListSize(): Int {
        return newData.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldData[oldItemPosition].url == newData[newItemPosition].url
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return gson.toJson(oldData[oldItemPosition]) == gson.toJson(newData[newItemPosition])
    }
}
