/*
 * Converts QueueStyle to and from a JSON object with four Int keys: background, font, headFont and
 * noFont. All four are read and written through one shared ColorInt-qualified adapter. fromJson
 * gathers the keys in any order into nullable locals and builds the object only once the whole
 * object has been consumed. toJson writes the keys back in a fixed order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

@Suppress("ClassName", "DEPRECATION", "unused")
class QueueStyleJsonAdapter(moshi: Moshi) : JsonAdapter<QueueStyle>() {
  /**
   * The position of each string in this list is the index selectName returns, so reordering these
   * strings would send values into the wrong fields in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("background",
      "font",
      "headFont",
      "noFont")

  // Qualifiers are read from this field's own annotations by name
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "background")

  override fun toString(): String = "GeneratedJsonAdapter(QueueStyle)"

  override fun fromJson(reader: JsonReader): QueueStyle {
    var background: Int? = null
    var font: Int? = null
    var headFont: Int? = null
    var noFont: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // Example: the key headFont gives index 2 and fills headFont. An explicit JSON null throws
      // at once, and a repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> background = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'background' was null at ${reader.path}")
        1 -> font = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'font' was null at ${reader.path}")
        2 -> headFont = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'headFont' was null at ${reader.path}")
        3 -> noFont = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'noFont' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Check for missing required properties
    val backgroundValue = background ?: throw JsonDataException("Required property 'background' missing at ${reader.path}")
    val fontValue = font ?: throw JsonDataException("Required property 'font' missing at ${reader.path}")
    val headFontValue = headFont ?: throw JsonDataException("Required property 'headFont' missing at ${reader.path}")
    val noFontValue = noFont ?: throw JsonDataException("Required property 'noFont' missing at ${reader.path}")
    return QueueStyle(backgroundValue, fontValue, headFontValue, noFontValue)
  }

  /**
   * Null is rejected rather than written. Output order is always background, font, headFont,
   * noFont, whatever the input order was.
   */
  override fun toJson(writer: JsonWriter, value: QueueStyle?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("background")
    intAtColorIntAdapter.toJson(writer, value.background)
    writer.name("font")
    intAtColorIntAdapter.toJson(writer, value.font)
    writer.name("headFont")
    intAtColorIntAdapter.toJson(writer, value.headFont)
    writer.name("noFont")
    intAtColorIntAdapter.toJson(writer, value.noFont)
    writer.endObject()
  }
}
