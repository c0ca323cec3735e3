/*
 * One speech entry with language code, location and format strings, plus a rate serialized through
 * the FloatString qualifier.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.FloatString

@JsonClass(generateAdapter = true)
data class Speech(
    @Json(name="code") val language: String,
    @Json(name="location") val country: String,
    @Json(name="speech") val format: String,

    @FloatString
    val rate: Float
)
