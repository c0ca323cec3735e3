/*
 * Reads and writes TimePeriod objects as JSON for Moshi, renaming wire keys: label to name,
 * getFrom to availableTime, getTo to unavailableTime, from to startTime, to to endTime, and icon
 * to iconUrl. The constructor gets one delegate adapter per value type, and both directions send
 * each property through them. fromJson accepts keys in any order, gathers values into locals, and
 * builds the object after the JSON object closes. toJson writes all nine keys in a fixed order
 * that fromJson can read back.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class TimePeriodJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TimePeriod>() {
    /**
     * The order of these keys sets the indexes that selectName returns below: "getTo" is 3 and
     * "icon" is 8. Reordering these strings means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "label", "getFrom",
        "getTo", "from", "to", "categories", "preAvailableMsg", "icon")

    /**
     * Shared by code and the four time fields, for reading and for writing.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "code")

    private val labelAdapter: JsonAdapter<Label> = moshi.adapter(Label::class.java, emptySet(),
        "name")

    private val arrayOfStringAdapter: JsonAdapter<Array<String>> =
        moshi.adapter(Types.arrayOf(String::class.java), emptySet(), "categories")

    /**
     * The same Label type as labelAdapter, but nullable, so preAvailableMsg may be JSON null
     * without an error.
     */
    private val nullableLabelAdapter: JsonAdapter<Label?> = moshi.adapter(Label::class.java,
        emptySet(), "preAvailableMsg")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "iconUrl")

    override fun toString(): String = "GeneratedJsonAdapter(TimePeriod)"

    override fun fromJson(reader: JsonReader): TimePeriod {
        // Each local starts null, so after the loop a null means that key never appeared. A
        // repeated key overwrites the earlier value.
        var code: String? = null
        var name: Label? = null
        var availableTime: String? = null
        var unavailableTime: String? = null
        var startTime: String? = null
        var endTime: String? = null
        var categories: Array<String>? = null
        var preAvailableMsg: Label? = null
        var iconUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the matching index from options, or -1 for an unknown key. For -1 both the
            // name and the value are skipped, so {"extra":1} is ignored.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required key fails at once. The error names the Kotlin
                    // property and the current reader path.
                    code = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'code' was null at ${reader.path}")
                }
                1 -> {
                    name = labelAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'name' was null at ${reader.path}")
                }
                2 -> {
                    availableTime = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'availableTime' was null at ${reader.path}")
                }
                3 -> {
                    unavailableTime = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'unavailableTime' was null at ${reader.path}")
                }
                4 -> {
                    startTime = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'startTime' was null at ${reader.path}")
                }
                5 -> {
                    endTime = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'endTime' was null at ${reader.path}")
                }
                6 -> {
                    categories = arrayOfStringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'categories' was null at ${reader.path}")
                }
                // Nullable fields accept null or a missing key and pass the value through as it
                // is.
                7 -> preAvailableMsg = nullableLabelAdapter.fromJson(reader)
                8 -> iconUrl = nullableStringAdapter.fromJson(reader)
            }
        }
        // Missing required keys are found only after all keys are read. The error then reports the
        // path at the point where this object was closed.
        reader.endObject()
        return TimePeriod(
            code = code ?: throw JsonDataException(
                "Required property 'code' missing at ${reader.path}"),
            name = name ?: throw JsonDataException(
                "Required property 'name' missing at ${reader.path}"),
            availableTime = availableTime ?: throw JsonDataException(
                "Required property 'availableTime' missing at ${reader.path}"),
            unavailableTime = unavailableTime ?: throw JsonDataException(
                "Required property 'unavailableTime' missing at ${reader.path}"),
            startTime = startTime ?: throw JsonDataException(
                "Required property 'startTime' missing at ${reader.path}"),
            endTime = endTime ?: throw JsonDataException(
                "Required property 'endTime' missing at ${reader.path}"),
            categories = categories ?: throw JsonDataException(
                "Required property 'categories' missing at ${reader.path}"),
            preAvailableMsg = preAvailableMsg,
            iconUrl = iconUrl
        )
    }

    override fun toJson(writer: JsonWriter, value: TimePeriod?) {
        // A null value is rejected. To write null, callers wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every key, including the two nullable ones, using the same wire names that
        // fromJson matches.
        writer.beginObject()
        writer.name("code")
        stringAdapter.toJson(writer, value.code)
        writer.name("label")
        labelAdapter.toJson(writer, value.name)
        writer.name("getFrom")
        stringAdapter.toJson(writer, value.availableTime)
        writer.name("getTo")
        stringAdapter.toJson(writer, value.unavailableTime)
        writer.name("from")
        stringAdapter.toJson(writer, value.startTime)
        writer.name("to")
        stringAdapter.toJson(writer, value.endTime)
        writer.name("categories")
        arrayOfStringAdapter.toJson(writer, value.categories)
        writer.name("preAvailableMsg")
        nullableLabelAdapter.toJson(writer, value.preAvailableMsg)
        writer.name("icon")
        nullableStringAdapter.toJson(writer, value.iconUrl)
        writer.endObject()
    }

}
