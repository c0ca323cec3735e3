/*
 * Holds booking settings read from JSON, where each @Json annotation maps a wire key onto a
 * differently named Kotlin property.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookingConfig(
    @Json(name = "bookingEnable")
    val isEnabled: Boolean,
    @Json(name = "bookingDefaultQuota")
    val defaultQuotas: Map<String, IntArray>,
    @Json(name = "bookingMaxDays")
    val daysAdvanceBooking: Int,
    @Json(name = "bookingIntervalInMins")
    val timeSlotIntervalInMin: Int,
)
