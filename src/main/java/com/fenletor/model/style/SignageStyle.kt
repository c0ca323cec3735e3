/*
 * Describes the look of the signage screens as an immutable tree of data classes that Moshi reads
 * from JSON through generated adapters. The root holds screen-wide colors and sizes plus one
 * nested style per widget, and the root's adapter hands each nested key to that class's own
 * generated adapter. Color fields carry the ColorInt annotation, text sizes are either TextSize
 * objects or plain Float values, and some backgrounds are GradientColors rather than a single
 * color.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonClass
import com.fenletor.model.TicketInfo
import com.fenletor.model.adapter.ColorInt

/**
 * No parameter is nullable or has a default, so the generated adapter throws JsonDataException
 * when any key is absent or null, at any depth; adding a property here makes it required in every
 * existing style JSON.
 */
@JsonClass(generateAdapter = true)
data class SignageStyle(
    @ColorInt val textColor: Int,
    @ColorInt val subTextColor: Int,
    @ColorInt val backgroundColor: Int,
    @ColorInt val footerBackgroundColor: Int,
    val backButton: BackButtonStyle,
    val titleTextSize: TextSize,
    val termsTextSize: TextSize,
    val textField: TextFieldStyle,
    val keypad: KeypadStyle,
    val button: ButtonStyle,
    val callAssist: CallAssistStyle,
    val cardView: CardViewStyle,
    val dialog: DialogStyle,
    val ticketDetail: TicketDetailStyle,
    val queuingQuotaExceededDialog: QuotaExceededDialogStyle
) {
    @JsonClass(generateAdapter = true)
    data class TextFieldStyle(
        @ColorInt val textColor: Int,
        val textSize: Float,
        @ColorInt val backgroundColor: Int
    )

    /**
     * The number text uses a plain Float size but button labels use TextSize, and the pad,
     * ordinary keys and special keys each take their own gradient.
     */
    @JsonClass(generateAdapter = true)
    data class KeypadStyle(
        @ColorInt val numericTextColor: Int,
        val numericTextSize: Float,
        @ColorInt val buttonTextColor: Int,
        val buttonTextSize: TextSize,
        val backgroundColor: GradientColors,
        val keyBackgroundColor: GradientColors,
        val specialKeyBackgroundColor: GradientColors
    )

    @JsonClass(generateAdapter = true)
    data class ButtonStyle(
        @ColorInt val textColor: Int,
        val textSize: TextSize,
        val backgroundColor: GradientColors
    )

    @JsonClass(generateAdapter = true)
    data class CallAssistStyle(
        @ColorInt val textColor: Int,
        val textSize: TextSize,
        @ColorInt val backgroundColor: Int,
        @ColorInt val pressedBackgroundColor: Int
    )

    /**
     * subTextSize is a plain Float while the other sizes here are TextSize, so the two kinds are
     * parsed differently.
     */
    @JsonClass(generateAdapter = true)
    data class CardViewStyle(
        @ColorInt val iconTintColor: Int,
        @ColorInt val textColor: Int,
        val textSize: TextSize,
        @ColorInt val subTextColor: Int,
        val subTextSize: Float,
        @ColorInt val highlightTextColor: Int,
        val highlightTextSize: TextSize,
        @ColorInt val highlightBackgroundColor: Int,
        val backgroundColor: GradientColors
    )

    /**
     * showInfo is a TicketInfo that is read along with the colors and sizes of this style.
     */
    @JsonClass(generateAdapter = true)
    data class TicketDetailStyle(
        @ColorInt val titleTextColor: Int,
        val titleTextSize: TextSize,
        @ColorInt val ticketNoTextColor: Int,
        val ticketNoTextSize: Float,
        @ColorInt val infoTitleTextColor: Int,
        val infoTitleTextSize: TextSize,
        @ColorInt val infoTextColor: Int,
        val infoTextSize: TextSize,
        @ColorInt val backgroundColor: Int,
        val showInfo: TicketInfo
    )

    @JsonClass(generateAdapter = true)
    data class DialogStyle(
        @ColorInt val textColor: Int,
        val textSize: TextSize,
        @ColorInt val backgroundColor: Int
    )

    /**
     * The button's pressed state has its own text and background colors, so the JSON must give
     * both the normal and the pressed pair.
     */
    @JsonClass(generateAdapter = true)
    data class QuotaExceededDialogStyle(
        // general
        @ColorInt val textColor: Int,
        @ColorInt val backgroundColor: Int,
        val textSize: TextSize,
        // button style
        @ColorInt val buttonTextColor: Int,
        @ColorInt val buttonBackgroundColor: Int,
        @ColorInt val buttonPressedTextColor: Int,
        @ColorInt val buttonPressedBackgroundColor: Int,
        val buttonTextSize: TextSize
    )

    /**
     * The back icon's tint and its label color are set independently.
     */
    @JsonClass(generateAdapter = true)
    data class BackButtonStyle(
        @ColorInt val iconTintColor: Int,
        @ColorInt val textColor: Int,
        val textSize: TextSize
    )
}
