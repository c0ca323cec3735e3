/*
 * Reads and writes ClientStyle.CallAssistStyle as a JSON object with the keys textColor and
 * textSize, using one Moshi adapter per key obtained in the constructor. fromJson requires both
 * keys with non-null values and ignores any others. toJson writes both in a fixed order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class ClientStyle_CallAssistStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<ClientStyle.CallAssistStyle>() {
  /**
   * Indices 0 and 1 from selectName follow this order, so it must stay in step with the branches
   * in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("textColor", "textSize")

  @ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "textColor")

  private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java,
      emptySet(), "textSize")

  override fun fromJson(reader: JsonReader): ClientStyle.CallAssistStyle {
    var textColor: Int? = null
    var textSize: TextSize? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          textColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textColor' was null at ${reader.path}")
        }
        1 -> {
          textSize = textSizeAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value leaves the reader on the next key, so unknown
          // keys are tolerated.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If both keys are absent, textColor is reported, because it is checked first.
    return ClientStyle.CallAssistStyle(
        textColor = textColor ?: throw JsonDataException(
            "Required property 'textColor' missing at ${reader.path}"),
        textSize = textSize ?: throw JsonDataException(
            "Required property 'textSize' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ClientStyle.CallAssistStyle?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("textColor")
    intAtColorIntAdapter.toJson(writer, value.textColor)
    writer.name("textSize")
    textSizeAdapter.toJson(writer, value.textSize)
    writer.endObject()
  }

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("ClientStyle.CallAssistStyle").append(')') }
}
