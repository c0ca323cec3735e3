/*
 * Maps a four-color status style to and from JSON, with one color for each of the waiting,
 * arrived, cancelled and noShow states. Reading puts each recognized name into its own nullable
 * slot and skips unrecognized names together with their values. The style is built after the
 * closing brace, and all four colors must be present and non-null. Writing emits the four names in
 * that same order, and both directions route colors through one ColorInt-qualified Int adapter.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class BookingCustomization_StatusStyleJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookingCustomization.StatusStyle>() {
  /**
   * The index order here drives the when in fromJson: "waiting" is 0 and "noShow" is 3.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("waiting", "arrived", "cancelled",
      "noShow")

  /**
   * The ColorInt qualifier is fetched from this field by its name string, which must match the
   * property name or the qualified lookup fails.
   */
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.javaPrimitiveType, Types.getFieldJsonQualifierAnnotations(
      BookingCustomization_StatusStyleJsonAdapter::class.java, "intAtColorIntAdapter"), "waiting")

  override fun fromJson(reader: JsonReader): BookingCustomization.StatusStyle {
    var waiting: Int? = null
    var arrived: Int? = null
    var cancelled: Int? = null
    var noShow: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Take an object that holds only "waiting" and one unknown key. "waiting" fills slot 0, and
      // the unknown key returns -1 and is skipped with its value. Construction then fails on
      // 'arrived', the first required check that finds null.
      when (reader.selectName(options)) {
        0 -> waiting = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'waiting' was null at ${reader.path}")
        1 -> arrived = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'arrived' was null at ${reader.path}")
        2 -> cancelled = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'cancelled' was null at ${reader.path}")
        3 -> noShow = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'noShow' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return BookingCustomization.StatusStyle(
        waiting = waiting ?: throw JsonDataException("Required property 'waiting' missing at ${reader.path}"),
        arrived = arrived ?: throw JsonDataException("Required property 'arrived' missing at ${reader.path}"),
        cancelled = cancelled ?: throw JsonDataException(
            "Required property 'cancelled' missing at ${reader.path}"),
        noShow = noShow ?: throw JsonDataException("Required property 'noShow' missing at ${reader.path}")
    )
  }

  /**
   * Writes exactly four name/value pairs; a null style throws NullPointerException instead of
   * producing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: BookingCustomization.StatusStyle?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("waiting")
    intAtColorIntAdapter.toJson(writer, value.waiting)
    writer.name("arrived")
    intAtColorIntAdapter.toJson(writer, value.arrived)
    writer.name("cancelled")
    intAtColorIntAdapter.toJson(writer, value.cancelled)
    writer.name("noShow")
    intAtColorIntAdapter.toJson(writer, value.noShow)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(BookingCustomization.StatusStyle)"
}
