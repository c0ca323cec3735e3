/*
 * Reads and writes Ivrs as a JSON object whose only recognised key, "lang", holds an object of
 * string values. fromJson ignores every other key and requires "lang" to be present and non-null.
 * It hands the inner map to an adapter that Moshi builds for Map<String, String>. toJson writes
 * only that one key.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Generated json adapter for Ivrs data class.
 */
class IvrsJsonAdapter(moshi: Moshi) : JsonAdapter<Ivrs>() {
    private val options = JsonReader.Options.of("lang")

    /**
     * The parameterized type makes Moshi supply a map adapter with String keys and values rather
     * than one for a raw Map.
     */
    private val mapOfStringStringAdapter = moshi.adapter<Map<String, String>>(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), kotlin.collections.emptySet(), "languages")

    override fun fromJson(reader: JsonReader): Ivrs {
        var languages: Map<String, String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    languages = mapOfStringStringAdapter.fromJson(reader)
                    if (languages == null) {
                        throw JsonDataException("Non-null value 'languages' was null at ${reader.path}")
                    }
                }
            }
        }
        reader.endObject()

        // Reached when the object had no "lang" key at all, for example {} or {"other":1}.
        if (languages == null) {
            throw JsonDataException("Required property 'languages' missing at ${reader.path}")
        }

        return Ivrs(languages)
    }

    override fun toJson(writer: JsonWriter, value: Ivrs?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("lang")
        mapOfStringStringAdapter.toJson(writer, value.languages)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Ivrs)"
    }
}
