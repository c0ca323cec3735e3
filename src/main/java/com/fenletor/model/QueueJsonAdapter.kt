/*
 * Converts Queue objects to and from JSON, mapping JSON keys to differently named properties, such
 * as "prefix" to name, "group" to index and "usherColor" to usherStyle. fromJson reads keys in any
 * order into nullable locals, skips unknown keys, then builds the Queue. It throws
 * JsonDataException when any property other than remark is missing or null. toJson writes all ten
 * keys in a fixed order using the same delegate adapters, which are fetched from the Moshi
 * instance once at construction.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class QueueJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Queue>() {
    /**
     * selectName returns the position of the matching entry, and the numbered branches in fromJson
     * rely on these positions, so adding or reordering a key means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("prefix", "category",
            "label", "remark", "group", "min", "max", "fastpass", "usherColor",
            "displayColor")

    /**
     * This one string adapter serves both name and categoryCode; the third argument only names a
     * property for Moshi's own lookup.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "name")

    private val labelAdapter: JsonAdapter<Label> = moshi.adapter<Label>(Label::class.java,
            emptySet(), "label")

    /**
     * Same Label type as labelAdapter, but remark is the only property whose null result is stored
     * rather than rejected.
     */
    private val nullableLabelAdapter: JsonAdapter<Label?> = moshi.adapter<Label?>(Label::class.java,
            emptySet(), "remark")

    /**
     * Shared by index, minPax and maxPax; each use does its own null check.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
            "index")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
            emptySet(), "isFastPass")

    /**
     * Shared by usherStyle and displayStyle.
     */
    private val queueStyleAdapter: JsonAdapter<QueueStyle> =
            moshi.adapter<QueueStyle>(QueueStyle::class.java, emptySet(), "usherStyle")

    override fun fromJson(reader: JsonReader): Queue {
        // Each local starts as null so that, after the loop, null means the key never appeared;
        // for remark it can also mean the key held null.
        var name: String? = null
        var categoryCode: String? = null
        var label: Label? = null
        var remark: Label? = null
        var index: Int? = null
        var minPax: Int? = null
        var maxPax: Int? = null
        var isFastPass: Boolean? = null
        var usherStyle: QueueStyle? = null
        var displayStyle: QueueStyle? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that appears twice overwrites its earlier value, so the last one wins;
                // {"prefix": null} fails here, with the reader's path in the message.
                0 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'name' was null at ${reader.path}")
                1 -> categoryCode = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'categoryCode' was null at ${reader.path}")
                2 -> label = labelAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'label' was null at ${reader.path}")
                3 -> remark = nullableLabelAdapter.fromJson(reader)
                4 -> index = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'index' was null at ${reader.path}")
                5 -> minPax = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'minPax' was null at ${reader.path}")
                6 -> maxPax = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'maxPax' was null at ${reader.path}")
                7 -> isFastPass = booleanAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'isFastPass' was null at ${reader.path}")
                8 -> usherStyle = queueStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'usherStyle' was null at ${reader.path}")
                9 -> displayStyle = queueStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'displayStyle' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be consumed as well, so that the next hasNext/selectName call
                    // sees the following key rather than this key's value.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace before building the result; the path in the messages below
        // reflects the position after the object.
        reader.endObject()
        // Missing required keys are caught here rather than in the loop; for example, JSON without
        // "max" fails with "Required property 'maxPax' missing". Messages use property names, not
        // the JSON keys.
        return Queue(
                name = name ?: throw JsonDataException(
                        "Required property 'name' missing at ${reader.path}"),
                categoryCode = categoryCode ?: throw JsonDataException(
                        "Required property 'categoryCode' missing at ${reader.path}"),
                label = label ?: throw JsonDataException(
                        "Required property 'label' missing at ${reader.path}"),
                remark = remark,
                index = index ?: throw JsonDataException(
                        "Required property 'index' missing at ${reader.path}"),
                minPax = minPax ?: throw JsonDataException(
                        "Required property 'minPax' missing at ${reader.path}"),
                maxPax = maxPax ?: throw JsonDataException(
                        "Required property 'maxPax' missing at ${reader.path}"),
                isFastPass = isFastPass ?: throw JsonDataException(
                        "Required property 'isFastPass' missing at ${reader.path}"),
                usherStyle = usherStyle ?: throw JsonDataException(
                        "Required property 'usherStyle' missing at ${reader.path}"),
                displayStyle = displayStyle ?: throw JsonDataException(
                        "Required property 'displayStyle' missing at ${reader.path}")
        )
    }

    /**
     * A null Queue is rejected, so callers holding a possibly null value must wrap this adapter
     * with nullSafe(). The keys written match the options list, so the output can be read back by
     * fromJson.
     */
    override fun toJson(writer: JsonWriter, value: Queue?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("prefix")
        stringAdapter.toJson(writer, value.name)
        writer.name("category")
        stringAdapter.toJson(writer, value.categoryCode)
        writer.name("label")
        labelAdapter.toJson(writer, value.label)
        writer.name("remark")
        nullableLabelAdapter.toJson(writer, value.remark)
        writer.name("group")
        intAdapter.toJson(writer, value.index)
        writer.name("min")
        intAdapter.toJson(writer, value.minPax)
        writer.name("max")
        intAdapter.toJson(writer, value.maxPax)
        writer.name("fastpass")
        booleanAdapter.toJson(writer, value.isFastPass)
        writer.name("usherColor")
        queueStyleAdapter.toJson(writer, value.usherStyle)
        writer.name("displayColor")
        queueStyleAdapter.toJson(writer, value.displayStyle)
        writer.endObject()
    }

    /**
     * Used only to label this adapter when Moshi prints it.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(Queue)"
    }
}
