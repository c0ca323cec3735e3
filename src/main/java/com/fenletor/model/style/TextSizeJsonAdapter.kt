/*
 * Reads and writes TextSize as a JSON object with the number keys tc and en. Both keys are
 * required and non-null, and they share one primitive Float adapter taken from the given Moshi.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TextSizeJsonAdapter(moshi: Moshi) : JsonAdapter<TextSize>() {
  private val options: JsonReader.Options = JsonReader.Options.of("tc", "en")

  private val floatAdapter: JsonAdapter<Float> =
      moshi.adapter(Float::class.javaPrimitiveType, kotlin.collections.emptySet(), "tc")

  override fun toString(): String = "GeneratedJsonAdapter(TextSize)"

  override fun fromJson(reader: JsonReader): TextSize {
    var tc: Float? = null
    var en: Float? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Index 0 is tc and 1 is en, following their order in options; other keys are skipped whole,
      // and a key given twice keeps its last value.
      when (reader.selectName(options)) {
        0 -> tc = floatAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'tc' was null at ${reader.path}")
        1 -> en = floatAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'en' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return TextSize(
        tc = tc ?: throw JsonDataException("Required property 'tc' missing at ${reader.path}"),
        en = en ?: throw JsonDataException("Required property 'en' missing at ${reader.path}")
    )
  }

  /**
   * A null value throws rather than writing null; wrapping the adapter in nullSafe() is the way to
   * allow it.
   */
  override fun toJson(writer: JsonWriter, value: TextSize?) {
    if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("tc")
    floatAdapter.toJson(writer, value.tc)
    writer.name("en")
    floatAdapter.toJson(writer, value.en)
    writer.endObject()
  }
}
