/*
 * Reads and writes ClientStyle.ButtonStyle as a JSON object with the keys textColor, textSize and
 * backgroundColor. Each key is handed to its own adapter, fetched from Moshi once at construction.
 * fromJson gathers values into nullable locals and builds the style only after the object closes.
 * toJson always writes all three keys in that order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class ClientStyle_ButtonStyleJsonAdapter(moshi: Moshi) : JsonAdapter<ClientStyle.ButtonStyle>() {
  /**
   * selectName returns a key's position in this list, so this order must match the 0, 1 and 2
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("textColor", "textSize",
      "backgroundColor")

  @ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "textColor")

  private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java,
      emptySet(), "textSize")

  private val gradientColorsAdapter: JsonAdapter<GradientColors> =
      moshi.adapter(GradientColors::class.java, emptySet(), "backgroundColor")

  override fun fromJson(reader: JsonReader): ClientStyle.ButtonStyle {
    var textColor: Int? = null
    var textSize: TextSize? = null
    var backgroundColor: GradientColors? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null fails here at once instead of counting as a missing key.
          textColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textColor' was null at ${reader.path}")
        }
        1 -> {
          textSize = textSizeAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
        }
        2 -> {
          backgroundColor = gradientColorsAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Presence is checked only after endObject, so a repeated key keeps its last value. For an
    // object holding only textColor and textSize, the error names backgroundColor.
    return ClientStyle.ButtonStyle(
        textColor = textColor ?: throw JsonDataException(
            "Required property 'textColor' missing at ${reader.path}"),
        textSize = textSize ?: throw JsonDataException(
            "Required property 'textSize' missing at ${reader.path}"),
        backgroundColor = backgroundColor ?: throw JsonDataException(
            "Required property 'backgroundColor' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ClientStyle.ButtonStyle?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("textColor")
    intAtColorIntAdapter.toJson(writer, value.textColor)
    writer.name("textSize")
    textSizeAdapter.toJson(writer, value.textSize)
    writer.name("backgroundColor")
    gradientColorsAdapter.toJson(writer, value.backgroundColor)
    writer.endObject()
  }

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("ClientStyle.ButtonStyle").append(')') }
}
