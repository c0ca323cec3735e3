/*
 * Describes one ticket record read from JSON through Moshi. Its @Json annotations map wire keys
 * such as "group", "fullTicketNo" and "ivrscallstatus" onto the Kotlin property names. Its called,
 * seated, skipped and skipped-online states are each stored as a Boolean flag paired with a time
 * String.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Ticket(
    val id: String,
    val source: String,

    // group
    @Json(name = "group") val queueIndex: Int,

    val pax: Int,

    val tel: String,

    // fullTicketNo
    @Json(name = "fullTicketNo") val no: String,

    // speechTicketNo
    @Json(name = "speechTicketNo") val speech: String,

    // specialrequest
    @Json(name = "specialrequest") val specialRequests: String,

    // called
    @Json(name = "called") val isCalled: Boolean,

    // calltime
    @Json(name = "calltime") val callTime: String,

    // seated
    @Json(name = "seated") val isSeated: Boolean,

    // seattime
    @Json(name = "seattime") val seatTime: String,

    // skipped
    @Json(name = "skipped") val isSkipped: Boolean,

    // skiptime
    @Json(name = "skiptime") val skipTime: String,

    // skippedonline
    @Json(name = "skippedonline") val isSkippedFromOnline: Boolean,

    // skiponlinetime
    @Json(name = "skiponlinetime") val skipFromOnlineTime: String,

    val memberId: String,
    val slot: Int,

    val pos: Int,

    // ivrscallstatus
    @Json(name = "ivrscallstatus") val ivrsStatus: String,

    // remotequeueid
    @Json(name = "remotequeueid") val remoteQueueId: Int,

    val timestamp: String
)
