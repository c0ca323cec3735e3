/*
 * Converts between a JSON object and BookingCustomization.GeneralStyle with Moshi, covering three
 * required colors: fontColor, backgroundColor and borderColor. All three use one Int adapter found
 * through the ColorInt qualifier on its field. fromJson collects values by name index and builds
 * the object after the JSON object closes, so absent keys are reported only then. toJson writes
 * the three names in a fixed order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

@Suppress("unused")
class BookingCustomization_GeneralStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<BookingCustomization.GeneralStyle>() {
    /**
     * selectName returns the position here, so fontColor is 0, backgroundColor 1 and borderColor
     * 2, matching the branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fontColor", "backgroundColor", "borderColor")

    @field:ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "fontColor")

    override fun fromJson(reader: JsonReader): BookingCustomization.GeneralStyle {
        var fontColor: Int? = null
        var backgroundColor: Int? = null
        var borderColor: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null fails immediately; an absent key fails later, in the
                // constructor call.
                0 -> fontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'fontColor' was null at ${reader.path}")
                1 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'backgroundColor' was null at ${reader.path}")
                2 -> borderColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'borderColor' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // A key such as "theme" that is not in the table is skipped name first, then
                    // value, since selectName leaves an unmatched name unread.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return BookingCustomization.GeneralStyle(
            fontColor = fontColor ?: throw JsonDataException(
                "Required property 'fontColor' missing at ${reader.path}"),
            backgroundColor = backgroundColor ?: throw JsonDataException(
                "Required property 'backgroundColor' missing at ${reader.path}"),
            borderColor = borderColor ?: throw JsonDataException(
                "Required property 'borderColor' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: BookingCustomization.GeneralStyle?) {
        // A null instance throws; nullSafe() is the wrapper for nullable writes.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("fontColor")
        intAtColorIntAdapter.toJson(writer, value.fontColor)
        writer.name("backgroundColor")
        intAtColorIntAdapter.toJson(writer, value.backgroundColor)
        writer.name("borderColor")
        intAtColorIntAdapter.toJson(writer, value.borderColor)
        writer.endObject()
    }

    override fun toString(): String = buildString(63) {
        append("GeneratedJsonAdapter(").append("BookingCustomization.GeneralStyle").append(')')
    }
}
