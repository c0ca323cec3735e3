/*
 * Immutable data record for a playlist, with an active flag and audit fields.
 */
package com.fenletor.data.model

import java.util.Date

data class PlayList(
        val id: Int,
        val name: String,
        val active: Boolean,
        val createdAt: Date,
        val updatedAt: Date,
        val createdBy: Int,
        val updatedBy: Int
)
