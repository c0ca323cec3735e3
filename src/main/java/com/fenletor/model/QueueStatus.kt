/*
 * Holds a queue's current state: tickets, latest, next-call and last-called numbers, waiting count
 * and length, read from differently named JSON keys.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QueueStatus(
    val tickets: Array<String>,
    @Json(name = "latest") var latestNo: String?,
    @Json(name = "nextCall") var nextCallNo: String?,
    @Json(name = "lastCalled") var lastCalledNo: String?,
    @Json(name = "waiting") var waiting: Int?,
    @Json(name = "queueLen") var length: Int
)
