/*
 * Reads and writes CalledTicketStyleV3 as a JSON object with three required keys: background, font
 * and theme. The two colour fields share one qualified Int adapter, while theme uses the plain
 * Theme adapter from Moshi. Reading fills nullable locals and constructs the model once the object
 * closes.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.Theme
import com.fenletor.model.adapter.ColorInt

class CalledTicketStyleV3JsonAdapter(
    moshi: Moshi
) : JsonAdapter<CalledTicketStyleV3>() {
    private val options: JsonReader.Options = JsonReader.Options.of("background", "font", "theme")

    /**
     * The qualifier lookup is by field name, so this string and the ColorInt annotation must stay
     * in step with the field declaration.
     */
    @ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "background")

    /**
     * An empty qualifier set asks Moshi for the unqualified Theme adapter.
     */
    private val themeAdapter: JsonAdapter<Theme> = moshi.adapter(Theme::class.java, emptySet(),
        "theme")

    /**
     * Each local stays null until its key is seen; the order of these declarations is independent
     * of the options indices used below.
     */
    override fun fromJson(reader: JsonReader): CalledTicketStyleV3 {
        var background: Int? = null
        var theme: Theme? = null
        var font: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Indices follow options: 0 background, 1 font, 2 theme; unknown keys return -1 and
            // are skipped together with their values, so extra fields are tolerated.
            when (reader.selectName(options)) {
                0 -> background = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'background' was null at ${reader.path}")
                1 -> font = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'font' was null at ${reader.path}")
                2 -> theme = themeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'theme' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Each absent key throws here with the reader's path; for input lacking theme, background
        // and font are checked first, and the failure then names theme.
        return CalledTicketStyleV3(
                background = background ?: throw JsonDataException("Required property 'background' missing at ${reader.path}"),
                font = font ?: throw JsonDataException("Required property 'font' missing at ${reader.path}"),
                theme = theme ?: throw JsonDataException("Required property 'theme' missing at ${reader.path}")
        )
    }

    /**
     * Output order is always background, font, theme, whatever the input order was; a null value
     * throws NullPointerException.
     */
    override fun toJson(writer: JsonWriter, value: CalledTicketStyleV3?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("background")
        intAtColorIntAdapter.toJson(writer, value.background)
        writer.name("font")
        intAtColorIntAdapter.toJson(writer, value.font)
        writer.name("theme")
        themeAdapter.toJson(writer, value.theme)
        writer.endObject()
    }

    /**
     * Exact fit: 21 characters of prefix, 19 for the class name and one closing parenthesis give
     * 41.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("CalledTicketStyleV3").append(')') }
}
