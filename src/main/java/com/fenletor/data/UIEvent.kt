/*
 * Nested event types grouped under UIEvent; only DisplayQueue and DownloadStickerImage carry data:
 * queue numbers with a call number, or files.
 */
package com.fenletor.data

import java.util.ArrayList

open class UIEvent {
    class ShowInfo
    class SyncAllFiles
    class UpdateMenu
    class UpdateApp
    data class DisplayQueue(val numberList: ArrayList<String>, val callNumber: String)
    object SyncRule
    data class DownloadStickerImage(val fileList: ArrayList<String>)
    class CheckFileSyncInterval
}
