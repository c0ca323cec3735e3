/*
 * Reads and writes Customize as a JSON object, handing signage to the SignageStyle adapter and the
 * background image to a nullable String adapter. signage must be present and non-null.
 * clientBackgroundImage may be absent or null, and both cases give null. Unknown keys are skipped,
 * and the object is built only after the closing brace.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.fenletor.model.style.SignageStyle

class CustomizeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Customize>() {
    private val options: JsonReader.Options = JsonReader.Options.of("signage",
        "clientBackgroundImage")

    private val signageStyleAdapter: JsonAdapter<SignageStyle> =
        moshi.adapter(SignageStyle::class.java, emptySet(),
        "signage")

    /**
     * Typed as String? so that a JSON null is returned rather than rejected; fromJson applies no
     * null check to this field.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "clientBackgroundImage")

    override fun fromJson(reader: JsonReader): Customize {
        var signage: SignageStyle? = null
        var clientBackgroundImage: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> signage = signageStyleAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'signage' was null at ${reader.path}")
                // No error is raised on null here, unlike signage, because the property is
                // nullable in Customize.
                1 -> clientBackgroundImage = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An absent clientBackgroundImage and an explicit null give the same result, so the two
        // cannot be told apart after parsing.
        return Customize(
                signage = signage ?: throw JsonDataException(
                        "Required property 'signage' missing at ${reader.path}"),
                clientBackgroundImage = clientBackgroundImage
        )
    }

    override fun toJson(writer: JsonWriter, value: Customize?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("signage")
        signageStyleAdapter.toJson(writer, value.signage)
        writer.name("clientBackgroundImage")
        nullableStringAdapter.toJson(writer, value.clientBackgroundImage)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Customize)"
}
