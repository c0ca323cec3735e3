/*
 * Describes a full visual theme as a tree of immutable Moshi data classes: ClientStyle holds
 * shared colors plus one nested style per screen element, and each class gets its own generated
 * adapter. Color fields carry the ColorInt annotation, while sizes appear either as TextSize
 * values or as plain Float numbers.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.ColorInt

/**
 * Every property is non-null with no default, so the generated adapter rejects JSON where any
 * field, at any depth, is missing or null, and the whole style fails to parse.
 */
@JsonClass(generateAdapter = true)
data class ClientStyle(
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
  data class BackButtonStyle(
    @ColorInt val iconTintColor: Int,
    @ColorInt val textColor: Int,
    val textSize: TextSize
  )

  /**
   * textSize is a plain Float here rather than a TextSize; KeypadStyle, CardViewStyle and
   * TicketDetailStyle mix both forms too.
   */
  @JsonClass(generateAdapter = true)
  data class TextFieldStyle(
    @ColorInt val textColor: Int,
    val textSize: Float,
    @ColorInt val backgroundColor: Int
  )

  /**
   * The background is a GradientColors value rather than one color int, as in ButtonStyle and
   * CardViewStyle.
   */
  @JsonClass(generateAdapter = true)
  data class KeypadStyle(
    @ColorInt val numericTextColor: Int,
    val numericTextSize: Float,
    @ColorInt val buttonTextColor: Int,
    val buttonTextSize: TextSize,
    val backgroundColor: GradientColors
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
    val textSize: TextSize
  )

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

  @JsonClass(generateAdapter = true)
  data class DialogStyle(
    @ColorInt val textColor: Int,
    val textSize: TextSize,
    @ColorInt val backgroundColor: Int
  )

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
    @ColorInt val backgroundColor: Int
  )

  /**
   * Pressed-state background color and text size are separate fields, but the button has only one
   * text color, shared by the normal and pressed states.
   */
  @JsonClass(generateAdapter = true)
  data class QuotaExceededDialogStyle(
    @ColorInt val textColor: Int,
    @ColorInt val backgroundColor: Int,
    val textSize: TextSize,
    @ColorInt val buttonTextColor: Int,
    @ColorInt val buttonBackgroundColor: Int,
    val buttonTextSize: TextSize,
    @ColorInt val buttonPressedBackgroundColor: Int,
    val buttonPressedTextSize: TextSize
  )
}
