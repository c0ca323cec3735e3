/*
 * Immutable record of one app release: identifiers, stored file path, name and size, activation
 * time, audit fields.
 */
package com.fenletor.data.model

import java.util.Date

data class AppVersion(
    val id: Int,
    val name: String,
    val code: String,
    val filePath: String,
    val fileName: String,
    val fileSize: Int,
    val activedAt: Date,
    val createdAt: Date,
    val updatedAt: Date,
    val createdBy: Int,
    val updatedBy: Int,
)
