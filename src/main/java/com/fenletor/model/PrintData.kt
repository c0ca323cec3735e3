package com.fenletor.model

import com.squareup.moshi.JsonClass

/**
 * Model for print data.
 * @param token A token.
 */
@JsonClass(generateAdapter = true)
data class PrintData(
    val token: String,
)
