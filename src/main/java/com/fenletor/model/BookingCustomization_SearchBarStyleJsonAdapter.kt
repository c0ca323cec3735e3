/*
 * Converts the search bar style to and from a JSON object with six color fields, and every one of
 * them must be present and non-null. fromJson walks the object's names and matches each against
 * the options table to choose a slot. It keeps the values in local nullable holders and builds the
 * style only once the object has closed. toJson writes the six names in a fixed order. Both
 * directions send each color through the single ColorInt-qualified Int adapter, so that adapter
 * alone decides how a color looks in JSON.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class BookingCustomization_SearchBarStyleJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookingCustomization.SearchBarStyle>() {
  /**
   * The position of each name here is the index that selectName returns, so the when branches in
   * fromJson must keep the same order; for example "fontColor" is index 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("iconTintColor", "separateLineColor",
      "fontColor", "hintsFontColor", "backgroundColor", "borderColor")

  /**
   * The annotation on this backing field is read back by the name string through
   * getFieldJsonQualifierAnnotations, and Moshi then looks up the Int adapter qualified with
   * ColorInt. Renaming the property without updating the string breaks that lookup. The last
   * argument only names the field in lookup error messages.
   */
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.javaPrimitiveType,
      Types.getFieldJsonQualifierAnnotations(BookingCustomization_SearchBarStyleJsonAdapter::class.java,
      "intAtColorIntAdapter"), "iconTintColor")

  override fun fromJson(reader: JsonReader): BookingCustomization.SearchBarStyle {
    var iconTintColor: Int? = null
    var separateLineColor: Int? = null
    var fontColor: Int? = null
    var hintsFontColor: Int? = null
    var backgroundColor: Int? = null
    var borderColor: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A JSON null for any color throws at once and reports the reader's path. A repeated name
      // overwrites the value read earlier, so the last one wins.
      when (reader.selectName(options)) {
        0 -> iconTintColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'iconTintColor' was null at ${reader.path}")
        1 -> separateLineColor = intAtColorIntAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'separateLineColor' was null at ${reader.path}")
        2 -> fontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'fontColor' was null at ${reader.path}")
        3 -> hintsFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'hintsFontColor' was null at ${reader.path}")
        4 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'backgroundColor' was null at ${reader.path}")
        5 -> borderColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'borderColor' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Missing names are checked only after endObject. An object that lacks, say, "borderColor" is
    // read to its end and then fails with a "Required property" error, not the null error above.
    reader.endObject()
    return BookingCustomization.SearchBarStyle(
        iconTintColor = iconTintColor ?: throw JsonDataException(
            "Required property 'iconTintColor' missing at ${reader.path}"),
        separateLineColor = separateLineColor ?: throw JsonDataException(
            "Required property 'separateLineColor' missing at ${reader.path}"),
        fontColor = fontColor ?: throw JsonDataException("Required property 'fontColor' missing at ${reader.path}"),
        hintsFontColor = hintsFontColor ?: throw JsonDataException(
            "Required property 'hintsFontColor' missing at ${reader.path}"),
        backgroundColor = backgroundColor ?: throw JsonDataException(
            "Required property 'backgroundColor' missing at ${reader.path}"),
        borderColor = borderColor ?: throw JsonDataException(
            "Required property 'borderColor' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: BookingCustomization.SearchBarStyle?) {
    // A null style is rejected instead of being written as JSON null; callers that need null
    // output wrap this adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("iconTintColor")
    intAtColorIntAdapter.toJson(writer, value.iconTintColor)
    writer.name("separateLineColor")
    intAtColorIntAdapter.toJson(writer, value.separateLineColor)
    writer.name("fontColor")
    intAtColorIntAdapter.toJson(writer, value.fontColor)
    writer.name("hintsFontColor")
    intAtColorIntAdapter.toJson(writer, value.hintsFontColor)
    writer.name("backgroundColor")
    intAtColorIntAdapter.toJson(writer, value.backgroundColor)
    writer.name("borderColor")
    intAtColorIntAdapter.toJson(writer, value.borderColor)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(BookingCustomization.SearchBarStyle)"
}
