/*
 * Holds a queue configuration that Moshi builds from JSON. It covers queue types, periods,
 * categories, party-size limits, messages, phone input, sound, swipe and timeout settings. Where a
 * JSON key differs from the Kotlin property name, @Json maps it, as "maxRequest" to maxPax, and
 * other properties use their own names as keys. validSwipeGestureRange is read through the adapter
 * registered for the FloatString qualifier.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.FloatString

/**
 * Moshi codegen generates the adapter at build time. No property is nullable or has a default, so
 * the generated adapter fails the whole parse if any key is missing or null.
 */
@JsonClass(generateAdapter = true)
data class QueueConfig(
    @Json(name = "queueTypes")
    val queues: Array<Queue>,
    @Json(name = "periods")
    val timePeriods: Array<TimePeriod>,
    @Json(name = "queueCategories")
    val categories: Array<Category>,
    @Json(name = "maxRequest")
    val maxPax: Int,
    @Json(name = "maxRequestMsg")
    val maxPaxMsg: Label,
    val paxWarning: Int,
    val paxWarningMsg: Label,
    @Json(name = "expireTicketMsg")
    val ticketExpirationMsg: Label,
    val serviceDisabledMsg: Label,
    @Json(name = "sufficientModeMsg")
    val sufficientSeatMsg: Label,
    val breakTimeMsg: Label,
    val inputTel: Boolean,
    @Json(name = "inputTelPattern")
    val telValidationRegex: String,
    @Json(name = "inputTelMsg")
    val invalidTelMsg: String,
    @Json(name = "specialrequest")
    val specialRequests: SpecialRequests,
    @Json(name = "queueInterruptable")
    val interruptableSound: Boolean,
    val hasIvrs: Boolean,
    val ivrs: Ivrs,
    @Json(name = "sound")
    val sound: SoundConfig,
    val skipCalledTicketKeep: Int,
    val swipeActionEnabled: Boolean,
    @FloatString
    val validSwipeGestureRange: Float,
    val password: String,
    val mainLogo: String,
    val idleTimeout: Long,
    @Json(name = "termsMsg")
    val ticketMsg: Label,
    val callAssistMsg: Label,
    @Json(name = "callAssistButton")
    val callAssistButtonText: Label,
    @Json(name = "callAssistSuccess")
    val callAssistSuccessMsg: Label,
    val showQueuingQuotaExceededMsg: Boolean,
    val queuingQuotaExceededMsg: Label,
    @Json(name = "queuingQuotaExceededDlgBtn")
    val queuingQuotaExceededDlgBtnText: Label,
    val messageDlgAutoDismissTimeout: Long,
)
