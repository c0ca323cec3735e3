/*
 * Style model holding ColorInt-qualified background and font integers plus a Theme, each of them
 * required when read from JSON.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonClass
import com.fenletor.model.Theme
import com.fenletor.model.adapter.ColorInt

@JsonClass(generateAdapter = true)
data class CalledTicketStyleV3(
    @ColorInt
    override val background: Int,
    @ColorInt
    override val font: Int,
    override val theme: Theme
) : BackgroundStyle, FontStyle, ThemeStyle
