/*
 * Converts a SignageStyle.TextFieldStyle to and from a JSON object with the three keys textColor,
 * textSize and backgroundColor. Both colour keys share one Int adapter chosen by the ColorInt
 * qualifier, and textSize goes through a primitive Float adapter; both are resolved once from the
 * Moshi passed in. Reading collects each key into a nullable local and builds the style only after
 * the whole object is consumed, so every key is required and none may be null.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class SignageStyle_TextFieldStyleJsonAdapter(moshi: Moshi) : JsonAdapter<SignageStyle.TextFieldStyle>() {
  private val options: JsonReader.Options = JsonReader.Options.of("textColor", "textSize",
      "backgroundColor")

  /**
   * The qualifier is found by reflecting on this field by name, so renaming the field without
   * changing the string below breaks that lookup.
   */
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.java, Types.getFieldJsonQualifierAnnotations(javaClass,
      "intAtColorIntAdapter"), "textColor")

  private val floatAdapter: JsonAdapter<Float> =
      moshi.adapter(Float::class.javaPrimitiveType, kotlin.collections.emptySet(), "textSize")

  override fun toJson(writer: JsonWriter, value: SignageStyle.TextFieldStyle?) {
    if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("textColor")
    intAtColorIntAdapter.toJson(writer, value.textColor)
    writer.name("textSize")
    floatAdapter.toJson(writer, value.textSize)
    writer.name("backgroundColor")
    intAtColorIntAdapter.toJson(writer, value.backgroundColor)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): SignageStyle.TextFieldStyle {
    var textColor: Int? = null
    var textSize: Float? = null
    var backgroundColor: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives the key's index in options, or -1 for a key not listed; a key seen twice
      // keeps its last value.
      when (reader.selectName(options)) {
        0 -> textColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'textColor' was null at ${reader.path}")
        1 -> textSize = floatAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'textSize' was null at ${reader.path}")
        2 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SignageStyle.TextFieldStyle(
        textColor = textColor ?: throw JsonDataException("Required property 'textColor' missing at ${reader.path}"),
        textSize = textSize ?: throw JsonDataException("Required property 'textSize' missing at ${reader.path}"),
        backgroundColor = backgroundColor ?: throw JsonDataException(
            "Required property 'backgroundColor' missing at ${reader.path}")
    )
  }

  override fun toString(): String = "GeneratedJsonAdapter(SignageStyle.TextFieldStyle)"
}
