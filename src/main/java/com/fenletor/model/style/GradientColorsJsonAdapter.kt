/*
 * Converts GradientColors to and from a two-key JSON object in which both colours are required.
 * One ColorInt-qualified Int adapter, taken from the Moshi given to the constructor, reads and
 * writes both keys. fromJson gathers the values while skipping unknown names and constructs the
 * result only after the object ends. toJson writes startColor and then endColor.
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
public class GradientColorsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GradientColors>() {
  /**
   * selectName returns 0 for startColor, 1 for endColor and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("startColor", "endColor")

  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
      Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "startColor")

  public override fun fromJson(reader: JsonReader): GradientColors {
    var startColor: Int? = null
    var endColor: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Input of {"startColor": null} throws here naming startColor. Input of {} instead reaches
        // the constructor call and fails there as a missing property.
        0 -> startColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'startColor' was null at ${reader.path}")
        1 -> endColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'endColor' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GradientColors(
        startColor = startColor ?: throw JsonDataException(
            "Required property 'startColor' missing at ${reader.path}"),
        endColor = endColor ?: throw JsonDataException(
            "Required property 'endColor' missing at ${reader.path}")
      )
  }

  /**
   * A null value throws NullPointerException, so wrap this adapter with nullSafe to emit JSON
   * null.
   */
  public override fun toJson(writer: JsonWriter, value: GradientColors?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("startColor")
    intAtColorIntAdapter.toJson(writer, value.startColor)
    writer.name("endColor")
    intAtColorIntAdapter.toJson(writer, value.endColor)
    writer.endObject()
  }

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter").append('(').append("GradientColors").append(')')
  }
}
