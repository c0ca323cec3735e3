/*
 * Converts SpecialRequests to and from a JSON object with keys label and active, matching the
 * names on the data class. fromJson fills two nullable locals as keys arrive, skips any other key
 * with its value, and constructs the object after endObject. toJson writes both keys in fixed
 * order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class SpecialRequestsJsonAdapter(moshi: Moshi) : JsonAdapter<SpecialRequests>() {

    /**
     * selectName returns the position in this list, so label maps to branch 0 and active to branch
     * 1.
     */
    private val options = JsonReader.Options.of("label", "active")
    private val arrayOfStringAdapter: JsonAdapter<Array<String>> = moshi.adapter(Types.arrayOf(String::class.java), setOf(), "labels")
    private val intArrayAdapter: JsonAdapter<IntArray> = moshi.adapter(IntArray::class.java, setOf(), "activated")

    override fun fromJson(reader: JsonReader): SpecialRequests {
        var labels: Array<String>? = null
        var activated: IntArray? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    labels = arrayOfStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'labels' was null at ${reader.path}")
                }
                1 -> {
                    activated = intArrayAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'activated' was null at ${reader.path}")
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both arrays are required: an absent key throws here, while an explicit null already
        // threw inside the loop. An empty array is accepted.
        return SpecialRequests(labels ?: throw JsonDataException("Required property 'labels' missing at ${reader.path}"),
            activated ?: throw JsonDataException("Required property 'activated' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: SpecialRequests?) {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("label")
        arrayOfStringAdapter.toJson(writer, value.labels)
        writer.name("active")
        intArrayAdapter.toJson(writer, value.activated)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SpecialRequests)"
}
