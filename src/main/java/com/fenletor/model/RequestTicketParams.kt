package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.IntString

/**
 * Params for requesting a ticket
 */
@JsonClass(generateAdapter = true)
data class RequestTicketParams(
    @Json(name = "ppl") @IntString val pax: Int,
    @Json(name = "period") val periodCode: String,
    @Json(name = "category") val categoryCode: String,
    val tel: String,
    @Json(name = "specialrequest") val specialRequests: String,
    val source: String
)
