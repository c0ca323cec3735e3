/*
 * Visual customization data: a required signage style and an optional background image.
 */
package com.fenletor.model

import com.squareup.moshi.JsonClass
import com.fenletor.model.style.SignageStyle

@JsonClass(generateAdapter = true)
data class Customize(
    val signage: SignageStyle,
    val clientBackgroundImage: String?
)
