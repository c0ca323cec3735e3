/*
 * Reads and writes ClientStyle.KeypadStyle as a JSON object of five keys through Moshi. The two
 * text colors share an Int adapter picked by the qualifier annotations on its field.
 * numericTextSize is a plain Float, buttonTextSize uses the TextSize adapter and backgroundColor
 * uses the GradientColors adapter, each resolved once when this adapter is built. fromJson fills
 * five nullable locals in any key order and builds the style only when all are present; toJson
 * writes them back in options order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class ClientStyle_KeypadStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<ClientStyle.KeypadStyle>() {
  /**
   * Indices 0 to 4 in this list are the when branches in fromJson, so inserting a key anywhere but
   * the end means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("numericTextColor",
      "numericTextSize",
      "buttonTextColor",
      "buttonTextSize",
      "backgroundColor")

  /**
   * Used for both numericTextColor and buttonTextColor; its qualifier is read back by reflection
   * from this field's name, so the string and the field name must stay identical.
   */
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "numericTextColor")

  /**
   * numericTextSize is read as a bare JSON number, unlike buttonTextSize, which goes through the
   * TextSize adapter.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(),
      "numericTextSize")

  private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java,
      emptySet(), "buttonTextSize")

  private val gradientColorsAdapter: JsonAdapter<GradientColors> =
      moshi.adapter(GradientColors::class.java, emptySet(), "backgroundColor")

  override fun toString(): String = "GeneratedJsonAdapter(ClientStyle.KeypadStyle)"

  override fun fromJson(reader: JsonReader): ClientStyle.KeypadStyle {
    var numericTextColor: Int? = null
    var numericTextSize: Float? = null
    var buttonTextColor: Int? = null
    var buttonTextSize: TextSize? = null
    var backgroundColor: GradientColors? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A result of -1 means a key not in options; skipName then skipValue drop it whole, so an
      // extra key holding a nested object is passed over along with that object.
      when (reader.selectName(options)) {
        0 -> {
          // A key that is present with a JSON null value fails here at once and names the key; a
          // key that never appears only fails below, when the object is built.
          numericTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'numericTextColor' was null at ${reader.path}")
        }
        1 -> {
          numericTextSize = floatAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'numericTextSize' was null at ${reader.path}")
        }
        2 -> {
          buttonTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'buttonTextColor' was null at ${reader.path}")
        }
        3 -> {
          buttonTextSize = textSizeAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'buttonTextSize' was null at ${reader.path}")
        }
        4 -> {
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
    // Every property is required and the arguments are checked in the order written: an object
    // holding only numericTextColor passes the loop but throws on numericTextSize, the first null
    // checked.
    return ClientStyle.KeypadStyle(
        numericTextColor = numericTextColor ?: throw
            JsonDataException("Required property 'numericTextColor' missing at ${reader.path}"),
        numericTextSize = numericTextSize ?: throw
            JsonDataException("Required property 'numericTextSize' missing at ${reader.path}"),
        buttonTextColor = buttonTextColor ?: throw
            JsonDataException("Required property 'buttonTextColor' missing at ${reader.path}"),
        buttonTextSize = buttonTextSize ?: throw
            JsonDataException("Required property 'buttonTextSize' missing at ${reader.path}"),
        backgroundColor = backgroundColor ?: throw
            JsonDataException("Required property 'backgroundColor' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ClientStyle.KeypadStyle?) {
    // Nulls are not written as JSON null; callers needing that must wrap this adapter with
    // nullSafe.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in options order, each through the same adapter fromJson uses for it, so
    // the output has the shape fromJson reads.
    writer.beginObject()
    writer.name("numericTextColor")
    intAtColorIntAdapter.toJson(writer, value.numericTextColor)
    writer.name("numericTextSize")
    floatAdapter.toJson(writer, value.numericTextSize)
    writer.name("buttonTextColor")
    intAtColorIntAdapter.toJson(writer, value.buttonTextColor)
    writer.name("buttonTextSize")
    textSizeAdapter.toJson(writer, value.buttonTextSize)
    writer.name("backgroundColor")
    gradientColorsAdapter.toJson(writer, value.backgroundColor)
    writer.endObject()
  }
}
