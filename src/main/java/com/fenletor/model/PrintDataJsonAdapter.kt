/*
 * Converts PrintData to and from a JSON object with one string field, "token", using the String
 * adapter from the given Moshi. Reading skips unknown names and throws JsonDataException when the
 * token is null or absent, while writing throws NullPointerException for a null value.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Moshi PrintData serializer.
 * @constructor Create Moshi PrintData serializer with a Moshi object.
 */
class PrintDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PrintData>() {
    /**
     * With these options, selectName returns 0 for "token" and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "token")

    override fun fromJson(reader: JsonReader): PrintData {
        var token: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If "token" appears twice, the later value overwrites the earlier one, so the
                // last one wins.
                0 -> token = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'token' was null at " + reader.path)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-token check runs only after endObject, once every name in the object has
        // been read.
        return PrintData(
            token = token ?: throw JsonDataException("Required property 'token' missing at " + reader.path)
        )
    }

    override fun toJson(writer: JsonWriter, value: PrintData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PrintData)"
}
