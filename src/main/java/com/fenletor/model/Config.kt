/*
 * Holds the top-level configuration: version, shop details, queue, booking, customization, keyed
 * labels and status.
 */
package com.fenletor.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Config(
    val version: String,
    val shopInfo: ShopInfo,
    val queue: QueueConfig,
    val booking: BookingConfig,
    val customize: Customize,
    val labels: Map<String, Label>,
    val status: Status
)
