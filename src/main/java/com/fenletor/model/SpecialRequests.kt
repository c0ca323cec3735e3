/*
 * Holds label strings and integer activation values, stored under the JSON keys label and active.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SpecialRequests(
    @Json(name="label") val labels: Array<String>,
    @Json(name="active") val activated: IntArray
)
