/*
 * Immutable pair of ColorInt-qualified background and font integers, read from and written to JSON
 * by a generated Moshi adapter.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.ColorInt

@JsonClass(generateAdapter = true)
data class ButtonStyleV3(
    @ColorInt
    override val background: Int,
    @ColorInt
    override val font: Int
) : BackgroundStyle, FontStyle
