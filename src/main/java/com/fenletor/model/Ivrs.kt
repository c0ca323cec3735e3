/*
 * Wraps one string-to-string map, stored under the JSON key "lang".
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Ivrs(
    @Json(name = "lang") val languages: Map<String, String>
)
