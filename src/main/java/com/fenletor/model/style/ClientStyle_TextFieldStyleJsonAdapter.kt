/*
 * Converts ClientStyle.TextFieldStyle to and from a JSON object with three keys, all required and
 * non-null. The constructor gets two delegate adapters from the given Moshi: an Int adapter
 * carrying the ColorInt qualifier, shared by both colour fields, and a plain Float adapter for the
 * size. fromJson collects each key into a nullable local and ignores unknown keys. It builds the
 * style only after the whole object is read, and toJson writes the three keys in a fixed order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

@Suppress("unused")
public class ClientStyle_TextFieldStyleJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClientStyle.TextFieldStyle>() {
  /**
   * Index order here must match the when branches in fromJson: 0 is textColor, 1 is textSize and 2
   * is backgroundColor.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("textColor", "textSize",
      "backgroundColor")

  /**
   * The qualifier is read back from this field by reflection, so the name string below must stay
   * equal to the field name or the ColorInt adapter is not found.
   */
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
      Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "textColor")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter<Float>(Float::class.java,
      emptySet(), "textSize")

  public override fun fromJson(reader: JsonReader): ClientStyle.TextFieldStyle {
    var textColor: Int? = null
    var textSize: Float? = null
    var backgroundColor: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // If a key is given twice, the last value is kept. An explicit JSON null throws here
        // instead of leaving the field unset.
        0 -> textColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'textColor' was null at ${reader.path}")
        1 -> textSize = floatAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'textSize' was null at ${reader.path}")
        2 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'backgroundColor' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ClientStyle.TextFieldStyle(
        textColor = textColor ?: throw JsonDataException(
            "Required property 'textColor' missing at ${reader.path}"),
        textSize = textSize ?: throw JsonDataException(
            "Required property 'textSize' missing at ${reader.path}"),
        backgroundColor = backgroundColor ?: throw JsonDataException(
            "Required property 'backgroundColor' missing at ${reader.path}")
      )
  }

  public override fun toJson(writer: JsonWriter, value: ClientStyle.TextFieldStyle?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("textColor")
    intAtColorIntAdapter.toJson(writer, value.textColor)
    writer.name("textSize")
    floatAdapter.toJson(writer, value.textSize)
    writer.name("backgroundColor")
    intAtColorIntAdapter.toJson(writer, value.backgroundColor)
    writer.endObject()
  }

  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter").append('(').append("ClientStyle.TextFieldStyle")
      append(')')
  }
}
