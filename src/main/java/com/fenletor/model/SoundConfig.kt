/*
 * Moshi-read sound settings: the JSON "locale" key fills speeches, while interval keeps its own
 * key name.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SoundConfig(
    @Json(name = "soundFrom")
    val from: SystemRole,
    @Json(name = "locale")
    val speeches: Array<Speech>,
    val interval: Int
)
