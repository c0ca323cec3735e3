/*
 * Holds the colour theme for the booking screens as a tree of immutable values that Moshi's
 * generated adapters build from a single JSON object. The top-level object has three base colours
 * and seven nested style objects, each parsed by its own generated adapter under its JSON key. No
 * property has a default value, so a missing key for a non-null field makes parsing fail.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.ColorInt

@JsonClass(generateAdapter = true)
data class BookingCustomization(
        @ColorInt val mainFontColor: Int,
        @ColorInt val subFontColor: Int,
        @ColorInt val backgroundColor: Int,
        @Json(name = "enabledStyle") val enabled: GeneralStyle,
        @Json(name = "disabledStyle") val disabled: GeneralStyle,
        @Json(name = "buttonStyle") val button: GeneralStyle,
        @Json(name = "statusStyle") val status: StatusStyle,
        @Json(name = "cardViewStyle") val cardView: CardViewStyle,
        @Json(name = "calendarViewStyle") val calendar: CalendarStyle,
        @Json(name = "bookingDetailStyle") val bookingDetail: BookingDetailStyle,
        val searchBar: SearchBarStyle
) {
    /**
     * One shape serves three properties (enabled, disabled and button), so adding a field here
     * means the JSON must supply it for all three.
     */
    @JsonClass(generateAdapter = true)
    data class GeneralStyle(
            @ColorInt val fontColor: Int,
            @ColorInt val backgroundColor: Int,
            @ColorInt val borderColor: Int
    )

    /**
     * Holds one colour for each of the four booking statuses.
     */
    @JsonClass(generateAdapter = true)
    data class StatusStyle(
            @ColorInt val waiting: Int,
            @ColorInt val arrived: Int,
            @ColorInt val cancelled: Int,
            @ColorInt val noShow: Int
    )

    /**
     * Holds the colours for a booking card, including its flag icon and that icon's background.
     */
    @JsonClass(generateAdapter = true)
    data class CardViewStyle(
            @ColorInt val mainFontColor: Int,
            @ColorInt val subFontColor: Int,
            @ColorInt val backgroundColor: Int,
            @ColorInt val borderColor: Int,
            @ColorInt val flagIconColor: Int,
            @ColorInt val flagBackgroundColor: Int
    )

    @JsonClass(generateAdapter = true)
    data class CalendarStyle(
            @ColorInt val fontColor: Int,
            @ColorInt val monthFontColor: Int,
            @ColorInt val weekFontColor: Int,
            @ColorInt val enabledDayFontColor: Int,
            @ColorInt val disabledDayFontColor: Int,
            @ColorInt val selectedColor: Int,
            @ColorInt val highlightColor: Int,
            @ColorInt val switchThumbColor: Int,
            @ColorInt val switchThumbBorderColor: Int,
            @ColorInt val switchBackgroundColor: Int,
            @ColorInt val arrowTintColor: Int,
            val hasBookingsDecoratorColor: Int?,
            val fullyBookedDecoratorColor: Int?
    )

    /**
     * Holds the colours for the booking detail form: its title, fields, radio buttons, check
     * states and button.
     */
    @JsonClass(generateAdapter = true)
    data class BookingDetailStyle(
            @ColorInt val titleFontColor: Int,
            @ColorInt val titleHighlightFontColor: Int,
            @ColorInt val fieldFontColor: Int,
            @ColorInt val fieldBorderColor: Int,
            @ColorInt val fieldBorderHighlightColor: Int,
            @ColorInt val fieldBorderErrorColor: Int,
            @ColorInt val radioFontColor: Int,
            @ColorInt val selectedRadioFontColor: Int,
            @ColorInt val selectedRadioBackgroundColor: Int,
            @ColorInt val checkedFontColor: Int,
            @ColorInt val uncheckedFontColor: Int,
            @ColorInt val buttonColor: Int,
            @ColorInt val flagIconColor: Int,
            @ColorInt val flagBackgroundColor: Int,
            @ColorInt val backgroundColor: Int
    )

    /**
     * Holds the search bar colours, including the hint text colour and the colour of the
     * separating line.
     */
    @JsonClass(generateAdapter = true)
    data class SearchBarStyle(
            @ColorInt val iconTintColor: Int,
            @ColorInt val separateLineColor: Int,
            @ColorInt val fontColor: Int,
            @ColorInt val hintsFontColor: Int,
            @ColorInt val backgroundColor: Int,
            @ColorInt val borderColor: Int
    )
}
