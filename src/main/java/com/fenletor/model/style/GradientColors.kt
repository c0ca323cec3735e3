/*
 * Holds a gradient's start and end colours, both ColorInt-qualified for JSON.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.ColorInt

@JsonClass(generateAdapter = true)
public data class GradientColors(
    @ColorInt public val startColor: Int,
    @ColorInt public val endColor: Int
)
