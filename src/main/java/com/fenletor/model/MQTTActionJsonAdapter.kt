/*
 * Converts MQTTAction to and from a JSON object whose single key, actionId, holds the id string.
 * fromJson skips any other keys, so a larger action payload can be read just for its id. toJson
 * writes only actionId.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MQTTActionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MQTTAction>() {
    private val options: JsonReader.Options = JsonReader.Options.of("actionId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    override fun toString(): String = buildString(31) {
            append("GeneratedJsonAdapter(").append("MQTTAction").append(')') }

    override fun fromJson(reader: JsonReader): MQTTAction {
        var id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                 // A JSON null for actionId fails here; if the key never appears, the check after
                 // endObject fails instead.
                 0 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                         "Non-null value 'id' was null at " + reader.path)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return MQTTAction(
            id = id ?: throw JsonDataException("Required property 'id' missing at " + reader.path)
        )
    }

    override fun toJson(writer: JsonWriter, value: MQTTAction?) {
        // Null input is rejected rather than written; callers that need null support wrap this
        // adapter with nullSafe(), as the message says.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("actionId")
        stringAdapter.toJson(writer, value.id)
        writer.endObject()
    }
}
