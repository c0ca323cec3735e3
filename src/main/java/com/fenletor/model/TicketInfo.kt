/*
 * Three display flags, read from the keys pax, period and category into properties prefixed with
 * "show".
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TicketInfo(
    @Json(name = "pax") val showPax: Boolean,
    @Json(name = "period") val showPeriod: Boolean,
    @Json(name = "category") val showCategory: Boolean
)
