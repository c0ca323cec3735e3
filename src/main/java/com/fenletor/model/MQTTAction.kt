/*
 * Declares MQTT action payload shapes as Moshi-serialized data classes, where @Json maps JSON keys
 * to shorter property names, such as actionId to id, queue to status and fullTicketNo to no. The
 * nested types are independent payloads, and MQTTAction itself carries only the action id.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MQTTAction(
    @Json(name = "actionId") val id: String,
) {

    @JsonClass(generateAdapter = true)
    data class QueuingStatusUpdate(
        @Json(name = "queue") val status: QueuingStatus,
    )

    @JsonClass(generateAdapter = true)
    data class CallNumber(
        val ticket: Ticket,
    ) {

        @JsonClass(generateAdapter = true)
        data class Ticket(
            @Json(name = "fullTicketNo") val no: String,
        )
    }

    @JsonClass(generateAdapter = true)
    data class PrintJobCallback(
        val printJob: PrintJob,
    ) {

        @JsonClass(generateAdapter = true)
        data class PrintJob(
            val source: String,
            val token: String,
            @Json(name = "ticketData") val ticket: Ticket,
            val printMsg: Label,
        )
    }
}
