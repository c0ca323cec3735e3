/*
 * Converts ButtonStyleV3 to and from a JSON object with two required keys, background and font.
 * Both keys go through one Int adapter that Moshi picks using the ColorInt qualifier. fromJson
 * collects the fields in any order and builds the object only after the closing brace.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class ButtonStyleV3JsonAdapter(
    moshi: Moshi
) : JsonAdapter<ButtonStyleV3>() {
    private val options: JsonReader.Options = JsonReader.Options.of("background", "font")

    /**
     * Moshi finds this adapter by reading the qualifiers declared on the field with this name, so
     * the string must match the field name and the ColorInt annotation must stay on the field; the
     * same adapter also serves font.
     */
    @ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "background")

    override fun fromJson(reader: JsonReader): ButtonStyleV3 {
        var background: Int? = null
        var font: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index into options (0 background, 1 font) or -1 for any other
            // key; a repeated key overwrites the earlier value, and an explicit JSON null throws
            // at once.
            when (reader.selectName(options)) {
                0 -> background = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'background' was null at ${reader.path}")
                1 -> font = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'font' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are detected only here, after the whole object is consumed, so input with
        // only background fails with a message naming font.
        return ButtonStyleV3(
                background = background ?: throw JsonDataException("Required property 'background' missing at ${reader.path}"),
                font = font ?: throw JsonDataException("Required property 'font' missing at ${reader.path}")
        )
    }

    /**
     * Writes the keys in a fixed order, background then font; a null value is rejected rather than
     * written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: ButtonStyleV3?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("background")
        intAtColorIntAdapter.toJson(writer, value.background)
        writer.name("font")
        intAtColorIntAdapter.toJson(writer, value.font)
        writer.endObject()
    }

    /**
     * The capacity 40 is only a size hint: the result, GeneratedJsonAdapter(ButtonStyleV3), is 35
     * characters.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ButtonStyleV3").append(')') }
}
