/*
 * Holds the queue's button colors and an optional pair of swipe styles, read from and written to
 * JSON by the adapters beside it. The button is stored under the JSON key buttonStyle, and a swipe
 * action may be absent or null.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.ColorInt
import com.fenletor.model.style.BackgroundStyle
import com.fenletor.model.style.FontStyle

@JsonClass(generateAdapter = true)
data class QueueCustomization(
        @Json(name = "buttonStyle")
        val button: GeneralStyle,
        val swipeAction: SwipeAction?
) {

    @JsonClass(generateAdapter = true)
    data class GeneralStyle(
            @ColorInt val fontColor: Int,
            @ColorInt val backgroundColor: Int,
            @ColorInt val borderColor: Int
    )

    @JsonClass(generateAdapter = true)
    data class SwipeAction(
            val skip: Style,
            val seated: Style
    ) {
        /**
         * Each swipe style's background and font Ints also fulfil the BackgroundStyle and
         * FontStyle interfaces, and they carry no ColorInt qualifier, unlike GeneralStyle.
         */
        @JsonClass(generateAdapter = true)
        data class Style(
                override val background: Int,
                override val font: Int
        ) : BackgroundStyle, FontStyle
    }
}
