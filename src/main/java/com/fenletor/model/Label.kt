/*
 * Immutable holder for three strings, read with a generated Moshi adapter.
 */
package com.fenletor.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Label(
    val en: String,
    val tc: String,
    val sc: String,
)
