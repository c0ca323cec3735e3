/*
 * Converts between a JSON object and BookingCustomization.CalendarStyle using Moshi, reading and
 * writing thirteen color properties. Eleven of them are required and go through an Int adapter
 * that Moshi resolves with the ColorInt qualifier. hasBookingsDecoratorColor and
 * fullyBookedDecoratorColor are optional and use an unqualified nullable Int adapter. fromJson
 * matches each key against a fixed name table and collects the values into local nullables. It
 * builds the object only once the JSON object closes, so a missing required key is detected only
 * at the end. toJson writes the same thirteen names in a fixed order and refuses a null instance.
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
class BookingCustomization_CalendarStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<BookingCustomization.CalendarStyle>() {
    /**
     * The position of a name in this table is the index selectName returns, so it must stay in
     * step with the when branches in fromJson; for example "selectedColor" sits at index 5 and
     * lands in branch 5. Reordering or inserting names without renumbering the branches would
     * assign values to the wrong properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fontColor", "monthFontColor",
        "weekFontColor", "enabledDayFontColor", "disabledDayFontColor", "selectedColor",
        "highlightColor", "switchThumbColor", "switchThumbBorderColor", "switchBackgroundColor",
        "arrowTintColor", "hasBookingsDecoratorColor", "fullyBookedDecoratorColor")

    @field:ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java, Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "fontColor")

    /**
     * Int::class.javaObjectType asks for the boxed Integer type, whose built-in Moshi adapter
     * reads a JSON null as null. With an empty qualifier set, these two optional colors do not
     * pass through the ColorInt adapter.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "hasBookingsDecoratorColor")

    override fun fromJson(reader: JsonReader): BookingCustomization.CalendarStyle {
        // Each local starts as null so fromJson can tell an absent key from a present one; a
        // repeated key simply overwrites the earlier value.
        var fontColor: Int? = null
        var monthFontColor: Int? = null
        var weekFontColor: Int? = null
        var enabledDayFontColor: Int? = null
        var disabledDayFontColor: Int? = null
        var selectedColor: Int? = null
        var highlightColor: Int? = null
        var switchThumbColor: Int? = null
        var switchThumbBorderColor: Int? = null
        var switchBackgroundColor: Int? = null
        var arrowTintColor: Int? = null
        var hasBookingsDecoratorColor: Int? = null
        var fullyBookedDecoratorColor: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A name outside the table yields -1 and is not consumed, which is why that branch
            // calls skipName before skipValue.
            when (reader.selectName(options)) {
                // A required color rejects an explicit JSON null at once, with the reader path in
                // the message, rather than waiting for the missing-property check.
                0 -> fontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'fontColor' was null at ${reader.path}")
                1 -> monthFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'monthFontColor' was null at ${reader.path}")
                2 -> weekFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'weekFontColor' was null at ${reader.path}")
                3 -> enabledDayFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'enabledDayFontColor' was null at ${reader.path}")
                4 -> disabledDayFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'disabledDayFontColor' was null at ${reader.path}")
                5 -> selectedColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'selectedColor' was null at ${reader.path}")
                6 -> highlightColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'highlightColor' was null at ${reader.path}")
                7 -> switchThumbColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'switchThumbColor' was null at ${reader.path}")
                8 -> switchThumbBorderColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'switchThumbBorderColor' was null at ${reader.path}")
                9 -> switchBackgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'switchBackgroundColor' was null at ${reader.path}")
                10 -> arrowTintColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'arrowTintColor' was null at ${reader.path}")
                // For the optional colors, an explicit null and an absent key both end up as null.
                11 -> hasBookingsDecoratorColor = nullableIntAdapter.fromJson(reader)
                12 -> fullyBookedDecoratorColor = nullableIntAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, including nested objects or arrays, so
                    // an unknown key like {"extra": [1, 2]} is tolerated.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required properties are checked in constructor-argument order, so when several are
        // absent the first one in that order is the one reported; the path at this point refers to
        // the finished object.
        return BookingCustomization.CalendarStyle(
            fontColor = fontColor ?: throw JsonDataException(
                "Required property 'fontColor' missing at ${reader.path}"),
            monthFontColor = monthFontColor ?: throw JsonDataException(
                "Required property 'monthFontColor' missing at ${reader.path}"),
            weekFontColor = weekFontColor ?: throw JsonDataException(
                "Required property 'weekFontColor' missing at ${reader.path}"),
            enabledDayFontColor = enabledDayFontColor ?: throw JsonDataException(
                "Required property 'enabledDayFontColor' missing at ${reader.path}"),
            disabledDayFontColor = disabledDayFontColor ?: throw JsonDataException(
                "Required property 'disabledDayFontColor' missing at ${reader.path}"),
            selectedColor = selectedColor ?: throw JsonDataException(
                "Required property 'selectedColor' missing at ${reader.path}"),
            highlightColor = highlightColor ?: throw JsonDataException(
                "Required property 'highlightColor' missing at ${reader.path}"),
            switchThumbColor = switchThumbColor ?: throw JsonDataException(
                "Required property 'switchThumbColor' missing at ${reader.path}"),
            switchThumbBorderColor = switchThumbBorderColor ?: throw JsonDataException(
                "Required property 'switchThumbBorderColor' missing at ${reader.path}"),
            switchBackgroundColor = switchBackgroundColor ?: throw JsonDataException(
                "Required property 'switchBackgroundColor' missing at ${reader.path}"),
            arrowTintColor = arrowTintColor ?: throw JsonDataException(
                "Required property 'arrowTintColor' missing at ${reader.path}"),
            hasBookingsDecoratorColor = hasBookingsDecoratorColor,
            fullyBookedDecoratorColor = fullyBookedDecoratorColor)
    }

    /**
     * A null instance is rejected rather than written as JSON null; callers that need nulls use
     * the nullSafe() wrapper that the message names.
     */
    override fun toJson(writer: JsonWriter, value: BookingCustomization.CalendarStyle?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("fontColor")
        intAtColorIntAdapter.toJson(writer, value.fontColor)
        writer.name("monthFontColor")
        intAtColorIntAdapter.toJson(writer, value.monthFontColor)
        writer.name("weekFontColor")
        intAtColorIntAdapter.toJson(writer, value.weekFontColor)
        writer.name("enabledDayFontColor")
        intAtColorIntAdapter.toJson(writer, value.enabledDayFontColor)
        writer.name("disabledDayFontColor")
        intAtColorIntAdapter.toJson(writer, value.disabledDayFontColor)
        writer.name("selectedColor")
        intAtColorIntAdapter.toJson(writer, value.selectedColor)
        writer.name("highlightColor")
        intAtColorIntAdapter.toJson(writer, value.highlightColor)
        writer.name("switchThumbColor")
        intAtColorIntAdapter.toJson(writer, value.switchThumbColor)
        writer.name("switchThumbBorderColor")
        intAtColorIntAdapter.toJson(writer, value.switchThumbBorderColor)
        writer.name("switchBackgroundColor")
        intAtColorIntAdapter.toJson(writer, value.switchBackgroundColor)
        writer.name("arrowTintColor")
        intAtColorIntAdapter.toJson(writer, value.arrowTintColor)
        // All thirteen names are written every time. When an optional color is null, whether its
        // name appears in the output depends on the writer's serializeNulls setting.
        writer.name("hasBookingsDecoratorColor")
        nullableIntAdapter.toJson(writer, value.hasBookingsDecoratorColor)
        writer.name("fullyBookedDecoratorColor")
        nullableIntAdapter.toJson(writer, value.fullyBookedDecoratorColor)
        writer.endObject()
    }

    /**
     * Returns a fixed label naming the target type; 63 is only the builder's initial capacity.
     */
    override fun toString(): String = buildString(63) {
        append("GeneratedJsonAdapter(").append("BookingCustomization.CalendarStyle").append(')')
    }
}
