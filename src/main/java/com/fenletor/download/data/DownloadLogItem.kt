/*
 * Holds one download entry's path, completion state, times and optional error message.
 */
package com.fenletor.download.data

data class DownloadLogItem(var path: String, var complete: Boolean? = null, var timestamp: String? = null, var completeAt: String? = null) {
    var errorMsg: String? = null
    /**
     * The url argument becomes path, leaving complete and completeAt null.
     */
    constructor(url: String, timestamp: String): this(url, timestamp = timestamp, complete = null, completeAt = null)
}
