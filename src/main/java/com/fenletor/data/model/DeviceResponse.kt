/*
 * Pairs one device with an action flag, a result string and an optional message.
 */
package com.fenletor.data.model

data class DeviceResponse(
    val device: Device,
    val hasAction: Boolean,
    val result: String,
    val msg: String?,
)
