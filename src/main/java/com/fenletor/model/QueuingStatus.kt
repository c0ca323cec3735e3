/*
 * Holds a queue snapshot; the JSON keys all and groups map onto allTickets and queues.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QueuingStatus(
    val tickets: Map<String, Ticket>,
    @Json(name = "all") val allTickets: Array<String>,
    @Json(name = "groups") val queues: Map<Int, QueueStatus>,
    val periods: Map<String, Array<String>>
)
