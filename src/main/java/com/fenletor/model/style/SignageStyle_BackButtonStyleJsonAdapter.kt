/*
 * Reads and writes SignageStyle.BackButtonStyle as a three-key JSON object. Names are matched
 * against an options table and values go into nullable locals, and the object is built only after
 * the closing brace. An explicit null therefore fails at its own key, while an absent key fails
 * afterwards. Both colors share one ColorInt-qualified adapter.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class SignageStyle_BackButtonStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<SignageStyle.BackButtonStyle>() {
    private val options: JsonReader.Options = JsonReader.Options.of("iconTintColor", "textColor", "textSize")

    /**
     * The qualifier is found by reflecting on this field's name, so renaming the property breaks
     * the lookup.
     */
    @ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "iconTintColor")

    private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java, emptySet(),
        "textSize")

    override fun fromJson(reader: JsonReader): SignageStyle.BackButtonStyle {
        var iconTintColor: Int? = null
        var textColor: Int? = null
        var textSize: TextSize? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Indexes 0, 1 and 2 follow the order of options. An unknown key gives -1 and is
            // skipped together with its value, so "extra": true is ignored.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> iconTintColor = intAtColorIntAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'iconTintColor' was null at ${reader.path}")

                1 -> textColor = intAtColorIntAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'textColor' was null at ${reader.path}")

                2 -> textSize = textSizeAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
            }
        }
        reader.endObject()
        // Checks run in parameter order, so an object missing both textColor and textSize reports
        // only textColor.
        return SignageStyle.BackButtonStyle(
            iconTintColor = iconTintColor ?: throw JsonDataException(
                "Required property 'iconTintColor' missing at ${reader.path}"),
            textColor = textColor ?: throw JsonDataException(
                "Required property 'textColor' missing at ${reader.path}"),
            textSize = textSize ?: throw JsonDataException("Required property 'textSize' missing at ${reader.path}")
        )
    }

    /**
     * A null value throws; keys are written in options order, so all three are present when read
     * back.
     */
    override fun toJson(writer: JsonWriter, value: SignageStyle.BackButtonStyle?) {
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

    override fun toString(): String = "GeneratedJsonAdapter(SignageStyle.BackButtonStyle)"
}
