/*
 * Converts ClientStyle.DialogStyle to and from a JSON object with the keys textColor, textSize and
 * backgroundColor, using Moshi. Both colors go through one Int adapter chosen by the qualifier
 * annotations on its field, and textSize goes through the adapter Moshi supplies for TextSize.
 * Reading accepts keys in any order, ignores unknown keys and rejects null or absent values;
 * writing emits all three keys in a fixed order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class ClientStyle_DialogStyleJsonAdapter(moshi: Moshi) : JsonAdapter<ClientStyle.DialogStyle>() {
  /**
   * selectName returns a key's position in this list, so the order must match the branches in
   * fromJson: textColor is 0, textSize 1 and backgroundColor 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("textColor",
      "textSize",
      "backgroundColor")

  /**
   * The field: target puts the annotation on the backing field, where
   * getFieldJsonQualifierAnnotations finds it by the name string; renaming the field without
   * changing the string makes that lookup fail.
   */
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "textColor")

  private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java,
      emptySet(), "textSize")

  override fun toString(): String = "GeneratedJsonAdapter(ClientStyle.DialogStyle)"

  override fun fromJson(reader: JsonReader): ClientStyle.DialogStyle {
    var textColor: Int? = null
    var textSize: TextSize? = null
    var backgroundColor: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so two textColor entries of 1 then 2 leave 2.
      when (reader.selectName(options)) {
        0 -> {
          textColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textColor' was null at ${reader.path}")
        }
        1 -> {
          textSize = textSizeAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
        }
        2 -> {
          backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw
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
    // Absent keys are only caught here, after endObject, so the reported path is that of the
    // enclosing object rather than a key.
    return ClientStyle.DialogStyle(
        textColor = textColor ?: throw JsonDataException("Required property 'textColor' missing at ${reader.path}"),
        textSize = textSize ?: throw JsonDataException("Required property 'textSize' missing at ${reader.path}"),
        backgroundColor = backgroundColor ?: throw JsonDataException(
            "Required property 'backgroundColor' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ClientStyle.DialogStyle?) {
    // A null style is refused rather than written as JSON null; the nullSafe wrapper named in the
    // message handles that case.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("textColor")
    intAtColorIntAdapter.toJson(writer, value.textColor)
    writer.name("textSize")
    textSizeAdapter.toJson(writer, value.textSize)
    writer.name("backgroundColor")
    intAtColorIntAdapter.toJson(writer, value.backgroundColor)
    writer.endObject()
  }
}
