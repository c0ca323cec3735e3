/*
 * Moshi model of six service status flags, each read from the JSON key given by @Json. Every field
 * carries the BooleanInt qualifier, so Moshi uses the adapter registered for that qualifier
 * instead of its plain Boolean adapter.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.BooleanInt

/**
 * Codegen builds this adapter at compile time, and it asks Moshi for a BooleanInt-qualified
 * adapter, so parsing fails unless one is registered.
 */
@JsonClass(generateAdapter = true)
data class SystemStatus(

    @Json(name = "service")
    @BooleanInt
    val isServiceEnabled: Boolean,

    @Json(name = "remote")
    @BooleanInt
    val isRemoteQueuingEnabled: Boolean,

    @Json(name = "break")
    @BooleanInt
    val isBreakTime: Boolean,

    @Json(name = "sufficient")
    @BooleanInt
    val isSufficientSeat: Boolean,

    @Json(name = "callAssist")
    @BooleanInt
    val isCallAssistEnabled: Boolean,

    @Json(name = "queuingQuota")
    @BooleanInt
    val isQueuingQuotaExceeded: Boolean

)
