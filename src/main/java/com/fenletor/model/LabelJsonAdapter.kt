/*
 * Reads and writes Label as a JSON object with three required string keys: en, tc and sc. fromJson
 * reads the keys once against a fixed option list and ignores unknown ones. It rejects an explicit
 * null as soon as it is read, and after the object closes it rejects any key that never appeared.
 * toJson always writes all three keys in that order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Generated json adapter for Label data class.
 */
class LabelJsonAdapter(moshi: Moshi) : JsonAdapter<Label>() {
    /**
     * selectName returns the index into this list, so the when branches 0, 1 and 2 depend on this
     * order.
     */
    private val options = JsonReader.Options.of("en", "tc", "sc")
    /**
     * One String adapter serves all three fields because they share a type.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, kotlin.collections.emptySet(), "en")

    override fun fromJson(reader: JsonReader): Label {
        var en: String? = null
        var tc: String? = null
        var sc: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // -1 means an unrecognised key, whose value is skipped whole, nested objects included;
            // a repeated key keeps its last value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    en = stringAdapter.fromJson(reader)
                    if (en == null) {
                        throw JsonDataException("Non-null value 'en' was null at ${reader.path}")
                    }
                }
                1 -> {
                    tc = stringAdapter.fromJson(reader)
                    if (tc == null) {
                        throw JsonDataException("Non-null value 'tc' was null at ${reader.path}")
                    }
                }
                2 -> {
                    sc = stringAdapter.fromJson(reader)
                    if (sc == null) {
                        throw JsonDataException("Non-null value 'sc' was null at ${reader.path}")
                    }
                }
            }
        }
        reader.endObject()

        // For {"en":"a","tc":"b"} the loop succeeds and this check sequence throws on sc; the
        // checks run in en, tc, sc order, so only the first missing key is reported.
        if (en == null) {
            throw JsonDataException("Required property 'en' missing at ${reader.path}")
        }
        if (tc == null) {
            throw JsonDataException("Required property 'tc' missing at ${reader.path}")
        }
        if (sc == null) {
            throw JsonDataException("Required property 'sc' missing at ${reader.path}")
        }

        return Label(en, tc, sc)
    }

    override fun toJson(writer: JsonWriter, value: Label?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("en")
        stringAdapter.toJson(writer, value.en)
        writer.name("tc")
        stringAdapter.toJson(writer, value.tc)
        writer.name("sc")
        stringAdapter.toJson(writer, value.sc)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Label)"
    }
}
