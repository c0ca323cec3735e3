/*
 * Converts ClientStyle.QuotaExceededDialogStyle, eight text and button values, to and from a JSON
 * object with Moshi. Five of the properties are colors read and written through one Int adapter
 * chosen by the qualifier annotations on its field, and the three sizes share a single TextSize
 * adapter. fromJson gathers each key into a nullable local, skipping unknown keys, and only then
 * calls the constructor. A null value therefore fails at its key, and an absent one fails after
 * the object closes. toJson refuses a null style and writes all eight keys in options order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class ClientStyle_QuotaExceededDialogStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<ClientStyle.QuotaExceededDialogStyle>() {
  /**
   * Each name's position is the number selectName returns, from textColor at 0 to
   * buttonPressedTextSize at 7, matching the when branches; backgroundColor sits at 1 here, ahead
   * of textSize.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("textColor",
      "backgroundColor",
      "textSize",
      "buttonTextColor",
      "buttonBackgroundColor",
      "buttonTextSize",
      "buttonPressedBackgroundColor",
      "buttonPressedTextSize")

  /**
   * Shared by all five color keys: textColor, backgroundColor, buttonTextColor,
   * buttonBackgroundColor and buttonPressedBackgroundColor. The qualifier is looked up by this
   * field's name, so the string must track any rename.
   */
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "textColor")

  /**
   * One TextSize adapter serves textSize, buttonTextSize and buttonPressedTextSize, although only
   * the first name is passed.
   */
  private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java,
      emptySet(), "textSize")

  override fun toString(): String = "GeneratedJsonAdapter(ClientStyle.QuotaExceededDialogStyle)"

  override fun fromJson(reader: JsonReader): ClientStyle.QuotaExceededDialogStyle {
    var textColor: Int? = null
    var backgroundColor: Int? = null
    var textSize: TextSize? = null
    var buttonTextColor: Int? = null
    var buttonBackgroundColor: Int? = null
    var buttonTextSize: TextSize? = null
    var buttonPressedBackgroundColor: Int? = null
    var buttonPressedTextSize: TextSize? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Keys can arrive in any order. If one repeats, the later value replaces the earlier, and a
      // key outside options yields -1.
      when (reader.selectName(options)) {
        0 -> {
          // Each branch throws on a JSON null instead of leaving the local unset, so a null is
          // never mistaken for a missing key.
          textColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textColor' was null at ${reader.path}")
        }
        1 -> {
          backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")
        }
        2 -> {
          textSize = textSizeAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
        }
        3 -> {
          buttonTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'buttonTextColor' was null at ${reader.path}")
        }
        4 -> {
          buttonBackgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'buttonBackgroundColor' was null at ${reader.path}")
        }
        5 -> {
          buttonTextSize = textSizeAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'buttonTextSize' was null at ${reader.path}")
        }
        6 -> {
          buttonPressedBackgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'buttonPressedBackgroundColor' was null at " +
                  "${reader.path}")
        }
        7 -> {
          buttonPressedTextSize = textSizeAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'buttonPressedTextSize' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including any nested object or array, which leaves
          // the reader at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked in the written order, so if both textColor and textSize are missing,
    // the error names textColor alone.
    return ClientStyle.QuotaExceededDialogStyle(
        textColor = textColor ?: throw
            JsonDataException("Required property 'textColor' missing at ${reader.path}"),
        backgroundColor = backgroundColor ?: throw
            JsonDataException("Required property 'backgroundColor' missing at ${reader.path}"),
        textSize = textSize ?: throw
            JsonDataException("Required property 'textSize' missing at ${reader.path}"),
        buttonTextColor = buttonTextColor ?: throw
            JsonDataException("Required property 'buttonTextColor' missing at ${reader.path}"),
        buttonBackgroundColor = buttonBackgroundColor ?: throw
            JsonDataException("Required property 'buttonBackgroundColor' missing at ${reader.path}"),
        buttonTextSize = buttonTextSize ?: throw
            JsonDataException("Required property 'buttonTextSize' missing at ${reader.path}"),
        buttonPressedBackgroundColor = buttonPressedBackgroundColor ?: throw
            JsonDataException("Required property 'buttonPressedBackgroundColor' missing at " +
                "${reader.path}"),
        buttonPressedTextSize = buttonPressedTextSize ?: throw
            JsonDataException("Required property 'buttonPressedTextSize' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ClientStyle.QuotaExceededDialogStyle?) {
    // A null style throws instead of producing JSON null; the nullSafe wrapper in the message is
    // the way to allow nulls.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All eight keys are written in options order, each with the adapter that fromJson uses to
    // read it back.
    writer.beginObject()
    writer.name("textColor")
    intAtColorIntAdapter.toJson(writer, value.textColor)
    writer.name("backgroundColor")
    intAtColorIntAdapter.toJson(writer, value.backgroundColor)
    writer.name("textSize")
    textSizeAdapter.toJson(writer, value.textSize)
    writer.name("buttonTextColor")
    intAtColorIntAdapter.toJson(writer, value.buttonTextColor)
    writer.name("buttonBackgroundColor")
    intAtColorIntAdapter.toJson(writer, value.buttonBackgroundColor)
    writer.name("buttonTextSize")
    textSizeAdapter.toJson(writer, value.buttonTextSize)
    writer.name("buttonPressedBackgroundColor")
    intAtColorIntAdapter.toJson(writer, value.buttonPressedBackgroundColor)
    writer.name("buttonPressedTextSize")
    textSizeAdapter.toJson(writer, value.buttonPressedTextSize)
    writer.endObject()
  }
}
