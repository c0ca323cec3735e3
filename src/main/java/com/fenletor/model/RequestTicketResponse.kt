/*
 * Moshi-decoded ticket request reply: a required "response" status string plus printData and
 * ticketData, each nullable.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RequestTicketResponse(
    @Json(name = "response")
    val status: String,
    @Json(name = "printData")
    val print: PrintData?,
    @Json(name = "ticketData")
    val ticket: Ticket?
)
