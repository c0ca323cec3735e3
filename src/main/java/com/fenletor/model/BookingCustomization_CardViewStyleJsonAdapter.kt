/*
 * Converts between a JSON object and BookingCustomization.CardViewStyle with Moshi, handling six
 * color properties that are all required. Every value goes through one Int adapter resolved with
 * the ColorInt qualifier, in both directions. fromJson gathers values by name-table index into
 * local nullables and constructs the object only after the JSON object ends, throwing on an
 * explicit null or a missing key. toJson writes the six names in a fixed order and rejects a null
 * instance.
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
class BookingCustomization_CardViewStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<BookingCustomization.CardViewStyle>() {
    /**
     * The index in this list is what selectName returns and must match the when branches, e.g.
     * "borderColor" is 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mainFontColor", "subFontColor",
        "backgroundColor", "borderColor", "flagIconColor", "flagBackgroundColor")

    @field:ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "mainFontColor")

    override fun fromJson(reader: JsonReader): BookingCustomization.CardViewStyle {
        // Null marks a property not yet seen; a duplicate key overwrites the earlier value.
        var mainFontColor: Int? = null
        var subFontColor: Int? = null
        var backgroundColor: Int? = null
        var borderColor: Int? = null
        var flagIconColor: Int? = null
        var flagBackgroundColor: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for any color fails here immediately, since none of the
                // six is optional.
                0 -> mainFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'mainFontColor' was null at ${reader.path}")
                1 -> subFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'subFontColor' was null at ${reader.path}")
                2 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'backgroundColor' was null at ${reader.path}")
                3 -> borderColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'borderColor' was null at ${reader.path}")
                4 -> flagIconColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'flagIconColor' was null at ${reader.path}")
                5 -> flagBackgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'flagBackgroundColor' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // An unmatched name comes back as -1 without being consumed, so the name is
                    // skipped first and then its whole value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With several keys missing, the exception names the first absent one in constructor
        // order, for example mainFontColor before borderColor.
        return BookingCustomization.CardViewStyle(
            mainFontColor = mainFontColor ?: throw JsonDataException(
                "Required property 'mainFontColor' missing at ${reader.path}"),
            subFontColor = subFontColor ?: throw JsonDataException(
                "Required property 'subFontColor' missing at ${reader.path}"),
            backgroundColor = backgroundColor ?: throw JsonDataException(
                "Required property 'backgroundColor' missing at ${reader.path}"),
            borderColor = borderColor ?: throw JsonDataException(
                "Required property 'borderColor' missing at ${reader.path}"),
            flagIconColor = flagIconColor ?: throw JsonDataException(
                "Required property 'flagIconColor' missing at ${reader.path}"),
            flagBackgroundColor = flagBackgroundColor ?: throw JsonDataException(
                "Required property 'flagBackgroundColor' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: BookingCustomization.CardViewStyle?) {
        // A null instance throws rather than producing JSON null; wrap the adapter with nullSafe()
        // to allow it.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mainFontColor")
        intAtColorIntAdapter.toJson(writer, value.mainFontColor)
        writer.name("subFontColor")
        intAtColorIntAdapter.toJson(writer, value.subFontColor)
        writer.name("backgroundColor")
        intAtColorIntAdapter.toJson(writer, value.backgroundColor)
        writer.name("borderColor")
        intAtColorIntAdapter.toJson(writer, value.borderColor)
        writer.name("flagIconColor")
        intAtColorIntAdapter.toJson(writer, value.flagIconColor)
        writer.name("flagBackgroundColor")
        intAtColorIntAdapter.toJson(writer, value.flagBackgroundColor)
        writer.endObject()
    }

    /**
     * Fixed label naming the target type; 63 is the initial builder capacity.
     */
    override fun toString(): String = buildString(63) {
        append("GeneratedJsonAdapter(").append("BookingCustomization.CardViewStyle").append(')')
    }
}
