/*
 * Converts Speech to and from a JSON object with keys code, location, speech and rate. The three
 * string properties share one String adapter. Rate uses a Float adapter that Moshi resolves with
 * the FloatString qualifier, so whichever adapter handles that qualifier decides its JSON form.
 * fromJson gathers values into nullable locals, skips unknown keys and builds Speech after
 * endObject. toJson writes the four keys in fixed order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.FloatString

class SpeechJsonAdapter(moshi: Moshi) : JsonAdapter<Speech>() {

    /**
     * Positions here are the selectName branch numbers: code 0, location 1, speech 2, rate 3.
     */
    private val options = JsonReader.Options.of("code", "location",
        "speech", "rate")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "language")
    // The qualifier on this field is looked up by name to build the adapter
    @FloatString
    private val floatAtFloatStringAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
        Types.getFieldJsonQualifierAnnotations(javaClass, "floatAtFloatStringAdapter"), "rate")

    override fun fromJson(reader: JsonReader): Speech {
        var language: String? = null
        var country: String? = null
        var format: String? = null
        var rate: Float? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    language = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'language' was null at ${reader.path}")
                }
                1 -> {
                    country = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'country' was null at ${reader.path}")
                }
                2 -> {
                    format = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'format' was null at ${reader.path}")
                }
                3 -> {
                    // The rate is read only through the qualified adapter; a JSON null throws here
                    // rather than counting as a missing rate.
                    rate = floatAtFloatStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'rate' was null at ${reader.path}")
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Every property is required. Arguments are checked in order, so the first missing one
        // among language, country, format and rate decides the error message.
        return Speech(language ?: throw JsonDataException("Required property 'language' missing at ${reader.path}"), country ?: throw JsonDataException("Required property 'country' missing at ${reader.path}"), format ?: throw JsonDataException("Required property 'format' missing at ${reader.path}"), rate ?: throw JsonDataException("Required property 'rate' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: Speech?) {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("code")
        stringAdapter.toJson(writer, value.language)
        writer.name("location")
        stringAdapter.toJson(writer, value.country)
        writer.name("speech")
        stringAdapter.toJson(writer, value.format)
        writer.name("rate")
        floatAtFloatStringAdapter.toJson(writer, value.rate)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Speech)"
}
