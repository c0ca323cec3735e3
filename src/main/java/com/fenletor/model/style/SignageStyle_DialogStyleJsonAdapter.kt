/*
 * Converts a SignageStyle.DialogStyle to and from a JSON object with three keys. Reading gathers
 * each known key into a nullable local, skips unknown keys, and builds the style only after the
 * object closes. A null value or a missing key raises JsonDataException. Writing emits all three
 * keys in a fixed order, and both colours share one qualified Int adapter.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class SignageStyle_DialogStyleJsonAdapter(moshi: Moshi) : JsonAdapter<SignageStyle.DialogStyle>() {
    /**
     * selectName returns a key's position in this list: textColor is 0, textSize is 1 and
     * backgroundColor is 2. The when branches below rely on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("textColor", "textSize", "backgroundColor")

    /**
     * The qualifiers are looked up by field name, so the string passed to
     * getFieldJsonQualifierAnnotations must match this field's name. One adapter serves both
     * colour keys.
     */
    @ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.java, Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "textColor")

    private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java, emptySet(), "textSize")

    override fun fromJson(reader: JsonReader): SignageStyle.DialogStyle {
        var textColor: Int? = null
        var textSize: TextSize? = null
        var backgroundColor: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // When nothing matches, selectName consumes no name, so the name is skipped
                    // first and then its value, including any nested object.
                    reader.skipName()
                    reader.skipValue()
                }
                // A repeated key is read again, and the later value replaces the earlier one.
                0 -> textColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'textColor' was null at ${reader.path}"
                )
                1 -> textSize = textSizeAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'textSize' was null at ${reader.path}"
                )
                2 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'backgroundColor' was null at ${reader.path}"
                )
            }
        }
        reader.endObject()
        // Checks run in argument order, so if both colours are absent the error names textColor.
        // Here reader.path is taken after endObject.
        return SignageStyle.DialogStyle(
                textColor = textColor ?: throw JsonDataException("Required property 'textColor' missing at ${reader.path}"),
                textSize = textSize ?: throw JsonDataException("Required property 'textSize' missing at ${reader.path}"),
                backgroundColor = backgroundColor
                        ?: throw JsonDataException("Required property 'backgroundColor' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: SignageStyle.DialogStyle?) {
        // Null is refused here. Callers that hold nullable styles must wrap this adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("textColor")
        intAtColorIntAdapter.toJson(writer, value.textColor)
        writer.name("textSize")
        textSizeAdapter.toJson(writer, value.textSize)
        writer.name("backgroundColor")
        intAtColorIntAdapter.toJson(writer, value.backgroundColor)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SignageStyle.DialogStyle)"
}
