/*
 * Immutable data record for a panel, with its shop id and audit fields.
 */
package com.fenletor.data.model

import java.util.Date

data class Panel(
    val id: Int,
    val name: String,
    val code: String,
    val number: Int,
    val shopId: Int,
    val createdAt: Date,
    val updatedAt: Date,
    val createdBy: Int,
    val updatedBy: Int
)
