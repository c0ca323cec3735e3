/*
 * Holds two Float sizes, written as a JSON object by TextSizeJsonAdapter.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TextSize(
    val tc: Float,
    val en: Float
)
