/*
 * Converts a SignageStyle.KeypadStyle to and from a JSON object with seven required keys. fromJson
 * fills one nullable local per key, throws as soon as a value is JSON null, and checks for absent
 * keys only after endObject. toJson writes every key in the same order as the option list. Two
 * colour ints share a qualified Int adapter, the numeric size uses a plain Float, the button size
 * uses TextSize, and the three backgrounds share one GradientColors adapter.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class SignageStyle_KeypadStyleJsonAdapter(moshi: Moshi) : JsonAdapter<SignageStyle.KeypadStyle>() {
    /**
     * Positions here drive the when below: numericTextColor is 0 and specialKeyBackgroundColor is
     * 6. backgroundColor sits at 4, while in the dialog style it is 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "numericTextColor",
            "numericTextSize",
            "buttonTextColor",
            "buttonTextSize",
            "backgroundColor",
            "keyBackgroundColor",
            "specialKeyBackgroundColor"
    )

    /**
     * Shared by numericTextColor and buttonTextColor. The field name passed as a string must match
     * this property so that its qualifier annotations are found.
     */
    @ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.java, Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "numericTextColor")

    /**
     * numericTextSize is a bare Float, whereas buttonTextSize below goes through TextSize. The two
     * sizes are therefore not interchangeable in JSON.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(), "numericTextSize")

    private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java, emptySet(), "buttonTextSize")

    /**
     * backgroundColor is a GradientColors value here, not an Int. This one adapter reads and
     * writes all three background keys.
     */
    private val gradientColorsAdapter: JsonAdapter<GradientColors> = moshi.adapter(GradientColors::class.java, emptySet(), "backgroundColor")

    override fun fromJson(reader: JsonReader): SignageStyle.KeypadStyle {
        var numericTextColor: Int? = null
        var numericTextSize: Float? = null
        var buttonTextColor: Int? = null
        var buttonTextSize: TextSize? = null
        var backgroundColor: GradientColors? = null
        var keyBackgroundColor: GradientColors? = null
        var specialKeyBackgroundColor: GradientColors? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An unknown key yields -1 and is skipped together with its whole value. A duplicated
            // known key overwrites its earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null fails right away and the error carries the path, so a null
                // never reaches the missing-key checks.
                0 -> numericTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'numericTextColor' was null at ${reader.path}"
                )
                1 -> numericTextSize = floatAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'numericTextSize' was null at ${reader.path}"
                )
                2 -> buttonTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'buttonTextColor' was null at ${reader.path}"
                )
                3 -> buttonTextSize = textSizeAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'buttonTextSize' was null at ${reader.path}"
                )
                4 -> backgroundColor = gradientColorsAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'backgroundColor' was null at ${reader.path}"
                )
                5 -> keyBackgroundColor = gradientColorsAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'keyBackgroundColor' was null at ${reader.path}"
                )
                6 -> specialKeyBackgroundColor = gradientColorsAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'specialKeyBackgroundColor' was null at ${reader.path}"
                )
            }
        }
        reader.endObject()
        // All seven values are required, and the first absent one in argument order is reported.
        // For example, an object holding only numericTextColor and numericTextSize fails with a
        // message naming buttonTextColor.
        return SignageStyle.KeypadStyle(
                numericTextColor = numericTextColor ?: throw JsonDataException(
                        "Required property 'numericTextColor' missing at ${reader.path}"
                ),
                numericTextSize = numericTextSize ?: throw JsonDataException(
                        "Required property 'numericTextSize' missing at ${reader.path}"
                ),
                buttonTextColor = buttonTextColor ?: throw JsonDataException(
                        "Required property 'buttonTextColor' missing at ${reader.path}"
                ),
                buttonTextSize = buttonTextSize ?: throw JsonDataException(
                        "Required property 'buttonTextSize' missing at ${reader.path}"
                ),
                backgroundColor = backgroundColor ?: throw JsonDataException(
                        "Required property 'backgroundColor' missing at ${reader.path}"
                ),
                keyBackgroundColor = keyBackgroundColor ?: throw JsonDataException(
                        "Required property 'keyBackgroundColor' missing at ${reader.path}"
                ),
                specialKeyBackgroundColor = specialKeyBackgroundColor ?: throw JsonDataException(
                        "Required property 'specialKeyBackgroundColor' missing at ${reader.path}"
                )
        )
    }

    override fun toJson(writer: JsonWriter, value: SignageStyle.KeypadStyle?) {
        // Null input is rejected instead of written. Use nullSafe() when the style may be absent.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in option order, so reading the output back hits branches 0 through 6
        // in sequence.
        writer.beginObject()
        writer.name("numericTextColor")
        intAtColorIntAdapter.toJson(writer, value.numericTextColor)
        writer.name("numericTextSize")
        floatAdapter.toJson(writer, value.numericTextSize)
        writer.name("buttonTextColor")
        intAtColorIntAdapter.toJson(writer, value.buttonTextColor)
        writer.name("buttonTextSize")
        textSizeAdapter.toJson(writer, value.buttonTextSize)
        writer.name("backgroundColor")
        gradientColorsAdapter.toJson(writer, value.backgroundColor)
        writer.name("keyBackgroundColor")
        gradientColorsAdapter.toJson(writer, value.keyBackgroundColor)
        writer.name("specialKeyBackgroundColor")
        gradientColorsAdapter.toJson(writer, value.specialKeyBackgroundColor)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SignageStyle.KeypadStyle)"
}
