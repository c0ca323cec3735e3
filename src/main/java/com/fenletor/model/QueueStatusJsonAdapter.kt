/*
 * Reads and writes QueueStatus JSON, mapping "latest", "nextCall", "lastCalled", "waiting" and
 * "queueLen" to the matching properties. fromJson collects values into nullable locals in any key
 * order and skips unknown keys. Only tickets and length are required; the three numbers and
 * waiting may be absent or null and then stay null. toJson emits all six keys in a fixed order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class QueueStatusJsonAdapter(
    moshi: Moshi
) : JsonAdapter<QueueStatus>() {

    /**
     * The position of each name is the branch number used in fromJson's when, so the two must stay
     * in step.
     */
    private val options = JsonReader.Options.of("tickets",
            "latest",
            "nextCall",
            "lastCalled",
            "waiting",
            "queueLen")

    /**
     * Types.arrayOf builds the Array<String> type, so Moshi returns an array adapter rather than a
     * list adapter, matching the tickets field.
     */
    private val arrayOfStringAdapter = moshi.adapter<Array<String>>(Types.arrayOf(String::class.java),
            emptySet(), "tickets")

    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(),
            "latestNo")

    /**
     * javaObjectType asks for the boxed integer type so that a null waiting can pass through,
     * while intAdapter below uses the primitive type for length.
     */
    private val nullableIntAdapter = moshi.adapter<Int?>(Int::class.javaObjectType,
            emptySet(), "waiting")

    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "length")

    override fun fromJson(reader: JsonReader): QueueStatus {
        var tickets: Array<String>? = null
        var latestNo: String? = null
        var nextCallNo: String? = null
        var lastCalledNo: String? = null
        var waiting: Int? = null
        var length: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for tickets fails here; an absent tickets key fails later, when
                // the QueueStatus is built.
                0 -> tickets = arrayOfStringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'tickets' was null at ${reader.path}")
                1 -> latestNo = nullableStringAdapter.fromJson(reader)
                2 -> nextCallNo = nullableStringAdapter.fromJson(reader)
                3 -> lastCalledNo = nullableStringAdapter.fromJson(reader)
                4 -> waiting = nullableIntAdapter.fromJson(reader)
                // {"queueLen": null} fails here, while a JSON object without "queueLen" fails at
                // construction below.
                5 -> length = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'length' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return QueueStatus(
                tickets = tickets ?: throw JsonDataException(
                        "Required property 'tickets' missing at ${reader.path}"),
                latestNo = latestNo,
                nextCallNo = nextCallNo,
                lastCalledNo = lastCalledNo,
                waiting = waiting,
                length = length ?: throw JsonDataException(
                        "Required property 'length' missing at ${reader.path}")
        )
    }

    /**
     * Nulls are rejected, as in the Queue adapter; the optional fields are written through
     * nullable adapters, so their null values reach the writer.
     */
    override fun toJson(writer: JsonWriter, value: QueueStatus?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tickets")
        arrayOfStringAdapter.toJson(writer, value.tickets)
        writer.name("latest")
        nullableStringAdapter.toJson(writer, value.latestNo)
        writer.name("nextCall")
        nullableStringAdapter.toJson(writer, value.nextCallNo)
        writer.name("lastCalled")
        nullableStringAdapter.toJson(writer, value.lastCalledNo)
        writer.name("waiting")
        nullableIntAdapter.toJson(writer, value.waiting)
        writer.name("queueLen")
        intAdapter.toJson(writer, value.length)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(QueueStatus)"
    }
}
