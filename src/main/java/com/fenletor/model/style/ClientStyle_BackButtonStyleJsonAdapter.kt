/*
 * Reads and writes the BackButtonStyle object nested under the backButton key of ClientStyle with
 * Moshi. Its two color values share one ColorInt-qualified Int adapter and textSize uses a
 * TextSize adapter; fromJson gathers the three values in any order and builds the style only after
 * the object closes, and toJson writes them back in a fixed order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

@Suppress("DuplicatedCode")
class ClientStyle_BackButtonStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<ClientStyle.BackButtonStyle>() {

    /**
     * Positions here match branches 0 to 2 in fromJson, so the order of the names cannot change
     * without changing those branches too.
     */
    private val options = JsonReader.Options.of("iconTintColor", "textColor", "textSize")

    // Qualifier annotations are read from this field by name.
    @field:ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java,
            Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "iconTintColor")

    private val textSizeAdapter: JsonAdapter<TextSize> =
        moshi.adapter(TextSize::class.java, kotlin.collections.emptySet(), "textSize")

    /**
     * An explicit null for any of the three keys fails at once with that key's path, an unknown
     * key has its name and value skipped, a repeated key overwrites, and any key still unseen
     * after endObject fails construction; an object holding only iconTintColor and textColor, for
     * example, reports textSize missing.
     */
    override fun fromJson(reader: JsonReader): ClientStyle.BackButtonStyle {
        var iconTintColor: Int? = null
        var textColor: Int? = null
        var textSize: TextSize? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    iconTintColor = intAtColorIntAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'iconTintColor' was null at ${reader.path}")
                }
                1 -> {
                    textColor = intAtColorIntAdapter.fromJson(reader) ?: throw
                    JsonDataException("Non-null value 'textColor' was null at ${reader.path}")
                }
                2 -> {
                    textSize =
                        textSizeAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ClientStyle.BackButtonStyle(
            iconTintColor = iconTintColor ?: throw
            JsonDataException("Required property 'iconTintColor' missing at ${reader.path}"),
            textColor = textColor ?: throw
            JsonDataException("Required property 'textColor' missing at ${reader.path}"),
            textSize = textSize ?: throw
            JsonDataException("Required property 'textSize' missing at ${reader.path}")
        )
    }

    /**
     * Throws on null instead of writing JSON null, then always writes iconTintColor, textColor and
     * textSize in that order.
     */
    override fun toJson(writer: JsonWriter, value: ClientStyle.BackButtonStyle?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("iconTintColor")
        intAtColorIntAdapter.toJson(writer, value.iconTintColor)
        writer.name("textColor")
        intAtColorIntAdapter.toJson(writer, value.textColor)
        writer.name("textSize")
        textSizeAdapter.toJson(writer, value.textSize)
        writer.endObject()
    }

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("ClientStyle.BackButtonStyle").append(')')
    }
}
