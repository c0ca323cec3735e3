/*
 * Holds one time period read from JSON. The @Json names map the keys label, getFrom, getTo, from,
 * to and icon onto differently named properties, and only preAvailableMsg and iconUrl accept null.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TimePeriod(
        val code: String,
        @Json(name = "label") val name: Label,
        @Json(name = "getFrom") val availableTime: String,
        @Json(name = "getTo") val unavailableTime: String,
        @Json(name = "from") val startTime: String,
        @Json(name = "to") val endTime: String,
        val categories: Array<String>,
        val preAvailableMsg: Label?,
        @Json(name = "icon") val iconUrl: String?)
