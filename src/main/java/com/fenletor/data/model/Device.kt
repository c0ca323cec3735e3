/*
 * Immutable record of one device: hardware identifiers, its panel and playlist, status, app
 * version and preferences.
 */
package com.fenletor.data.model

import java.util.Date

/**
 * Only appVersion and devicePreference are nullable, so consumers must handle their absence.
 */
data class Device(
    val id: Int,
    val ip: String,
    val panelId: Int,
    val panel: Panel,
    val playlist: PlayList,
    val androidVersion: String,
    val androidId: String,
    val serial: String,
    val deviceId: String,
    val product: String,
    val display: String,
    val status: Int,
    val appVersion: AppVersion?,
    val devicePreference: Map<String, Any>?,
    val updatedBy: Int,
    val updatedAt: Date,
    val createdBy: Int,
    val createdAt: Date,
)
