/*
 * Registration payload for a device; isAcPower is read and written under the JSON key acPower.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRegisterParams(
    val name: String,
    val deviceId: String,
    val ipAddress: String?,
    @Json(name = "acPower") val isAcPower: String
)
