/*
 * Converts BookingConfig to and from a JSON object keyed bookingEnable, bookingDefaultQuota,
 * bookingMaxDays and bookingIntervalInMins. The constructor fetches one adapter per value type
 * from the given Moshi, and fromJson and toJson hand each value to those adapters while handling
 * braces and key names themselves. Reading accepts keys in any order and skips unknown ones, but
 * throws JsonDataException when any of the four is null or absent.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress(
    names = [
        "DEPRECATION",
        "ClassName",
        "REDUNDANT_PROJECTION",
        "RedundantExplicitType",
        "LocalVariableName",
    ]
)
class BookingConfigJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BookingConfig>() {
    /**
     * Key order fixes the indexes selectName returns, so the when branches in fromJson must stay
     * in step with it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("bookingEnable", "bookingDefaultQuota", "bookingMaxDays",
    "bookingIntervalInMins")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
    "isEnabled")

    /**
     * Keys come from JSON member names and values from integer arrays, e.g. {"a":[1,2]} becomes a
     * map from a to an IntArray of 1 and 2.
     */
    private val mapOfStringIntArrayAdapter: JsonAdapter<Map<String, IntArray>> =
    moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
    IntArray::class.java), emptySet(), "defaultQuotas")

    /**
     * This one adapter serves both bookingMaxDays and bookingIntervalInMins.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
    "daysAdvanceBooking")

    override fun fromJson(reader: JsonReader): BookingConfig {
        // Locals start null so an absent key can be told apart from a present one once the loop
        // ends.
        var isEnabled: Boolean? = null
        var defaultQuotas: Map<String, IntArray>? = null
        var daysAdvanceBooking: Int? = null
        var timeSlotIntervalInMin: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value, so the last one wins; an explicit
                // JSON null fails here at once.
                0 -> isEnabled = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'isEnabled' was null at ${reader.path}")
                1 -> defaultQuotas = mapOfStringIntArrayAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'defaultQuotas' was null at ${reader.path}")
                2 -> daysAdvanceBooking = intAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'daysAdvanceBooking' was null at ${reader.path}")
                3 -> timeSlotIntervalInMin = intAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'timeSlotIntervalInMin' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, nested objects included, keeping the
                    // reader aligned on the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absence is checked only after endObject, so the path in these messages points at the
        // enclosing object rather than a field.
        return BookingConfig(
            isEnabled = isEnabled ?: throw JsonDataException(
            "Required property 'isEnabled' missing at ${reader.path}"),
            defaultQuotas = defaultQuotas ?: throw JsonDataException(
            "Required property 'defaultQuotas' missing at ${reader.path}"),
            daysAdvanceBooking = daysAdvanceBooking ?: throw JsonDataException(
            "Required property 'daysAdvanceBooking' missing at ${reader.path}"),
            timeSlotIntervalInMin = timeSlotIntervalInMin ?:
            throw JsonDataException("Required property 'timeSlotIntervalInMin' missing at ${reader.path}")
        )
    }

    /**
     * Keys are written in the same order as options.
     */
    override fun toJson(writer: JsonWriter, value: BookingConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("bookingEnable")
        booleanAdapter.toJson(writer, value.isEnabled)
        writer.name("bookingDefaultQuota")
        mapOfStringIntArrayAdapter.toJson(writer, value.defaultQuotas)
        writer.name("bookingMaxDays")
        intAdapter.toJson(writer, value.daysAdvanceBooking)
        writer.name("bookingIntervalInMins")
        intAdapter.toJson(writer, value.timeSlotIntervalInMin)
        writer.endObject()
    }

    /**
     * The capacity 44 only sizes the initial buffer and does not limit the label's length.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("BookingConfig")
        append(')')
    }
}
