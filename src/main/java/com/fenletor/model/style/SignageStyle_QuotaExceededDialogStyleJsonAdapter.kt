/*
 * Converts a SignageStyle.QuotaExceededDialogStyle to and from a JSON object with eight required
 * keys. Six colour keys share one qualified Int adapter and two size keys share the TextSize
 * adapter. fromJson uses the same pattern as the other style adapters: it fills nullable locals
 * per matched key, skips unknown keys, rejects JSON nulls at once and checks for absent keys after
 * endObject. toJson writes the keys in option order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class SignageStyle_QuotaExceededDialogStyleJsonAdapter(moshi: Moshi) : JsonAdapter<SignageStyle.QuotaExceededDialogStyle>() {
    /**
     * Index mapping: textColor is 0, backgroundColor 1, textSize 2, buttonTextColor 3,
     * buttonBackgroundColor 4, buttonPressedTextColor 5, buttonPressedBackgroundColor 6 and
     * buttonTextSize 7. Reordering this list without reordering the branches would store values in
     * the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "textColor",
        "backgroundColor",
        "textSize",
        "buttonTextColor",
        "buttonBackgroundColor",
        "buttonPressedTextColor",
        "buttonPressedBackgroundColor",
        "buttonTextSize"
    )

    /**
     * Serves textColor, backgroundColor and the four button colours. The qualifier lookup depends
     * on the field name string matching this property.
     */
    @ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "textColor")

    /**
     * Used for both textSize and buttonTextSize.
     */
    private val textSizeAdapter: JsonAdapter<TextSize> =
        moshi.adapter(TextSize::class.java, emptySet(), "textSize")

    override fun fromJson(reader: JsonReader): SignageStyle.QuotaExceededDialogStyle {
        var textColor: Int? = null
        var backgroundColor: Int? = null
        var textSize: TextSize? = null
        var buttonTextColor: Int? = null
        var buttonBackgroundColor: Int? = null
        var buttonPressedTextColor: Int? = null
        var buttonPressedBackgroundColor: Int? = null
        var buttonTextSize: TextSize? = null
        reader.beginObject()
        // Each pass consumes exactly one name/value pair, so the loop ends when the object has no
        // more entries.
        while (reader.hasNext()) {
            // For example, {"textColor":…, "foo":{"a":1}} matches 0 and then -1, and the whole
            // nested object under foo is skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> textColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'textColor' was null at ${reader.path}"
                )

                // Unlike the dialog style, backgroundColor here is a plain Int taken from the
                // colour adapter, at index 1.
                1 -> backgroundColor =
                    intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'backgroundColor' was null at ${reader.path}"
                    )

                2 -> textSize = textSizeAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'textSize' was null at ${reader.path}"
                )

                3 -> buttonTextColor =
                    intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'buttonTextColor' was null at ${reader.path}"
                    )

                4 -> buttonBackgroundColor =
                    intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'buttonBackgroundColor' was null at ${reader.path}"
                    )

                5 -> buttonPressedTextColor =
                    intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'buttonPressedTextColor' was null at ${reader.path}"
                    )

                // The pressed-state colours are required like the others; there is no fallback to
                // the normal button colours.
                6 -> buttonPressedBackgroundColor =
                    intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'buttonPressedBackgroundColor' was null at ${reader.path}"
                    )

                7 -> buttonTextSize = textSizeAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'buttonTextSize' was null at ${reader.path}"
                )
            }
        }
        reader.endObject()
        // Missing keys are checked in argument order, so an empty object {} fails on textColor
        // first. The reported path reflects the reader after the object has closed.
        return SignageStyle.QuotaExceededDialogStyle(
            textColor = textColor ?: throw JsonDataException("Required property 'textColor' missing at ${reader.path}"),
            backgroundColor = backgroundColor
                ?: throw JsonDataException("Required property 'backgroundColor' missing at ${reader.path}"),
            textSize = textSize ?: throw JsonDataException("Required property 'textSize' missing at ${reader.path}"),
            buttonTextColor = buttonTextColor
                ?: throw JsonDataException("Required property 'buttonTextColor' missing at ${reader.path}"),
            buttonBackgroundColor = buttonBackgroundColor
                ?: throw JsonDataException(
                    "Required property 'buttonBackgroundColor' missing at ${reader.path}"
                ),
            buttonPressedTextColor = buttonPressedTextColor
                ?: throw JsonDataException(
                    "Required property 'buttonPressedTextColor' missing at ${reader.path}"
                ),
            buttonPressedBackgroundColor = buttonPressedBackgroundColor
                ?: throw JsonDataException(
                    "Required property 'buttonPressedBackgroundColor' missing at ${reader.path}"
                ),
            buttonTextSize = buttonTextSize
                ?: throw JsonDataException("Required property 'buttonTextSize' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: SignageStyle.QuotaExceededDialogStyle?) {
        // Writing null throws instead of emitting JSON null; wrap the adapter with nullSafe() for
        // nullable values.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eight keys are always written, so output from this method meets every required-key
        // check in fromJson.
        writer.beginObject()
        writer.name("textColor")
        intAtColorIntAdapter.toJson(writer, value.textColor)
        writer.name("backgroundColor")
        intAtColorIntAdapter.toJson(writer, value.backgroundColor)
        writer.name("textSize")
        textSizeAdapter.toJson(writer, value.textSize)
        writer.name("buttonTextColor")
        intAtColorIntAdapter.toJson(writer, value.buttonTextColor)
        writer.name("buttonBackgroundColor")
        intAtColorIntAdapter.toJson(writer, value.buttonBackgroundColor)
        writer.name("buttonPressedTextColor")
        intAtColorIntAdapter.toJson(writer, value.buttonPressedTextColor)
        writer.name("buttonPressedBackgroundColor")
        intAtColorIntAdapter.toJson(writer, value.buttonPressedBackgroundColor)
        writer.name("buttonTextSize")
        textSizeAdapter.toJson(writer, value.buttonTextSize)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SignageStyle.QuotaExceededDialogStyle)"
}
