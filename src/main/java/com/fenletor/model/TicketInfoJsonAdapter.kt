/*
 * Converts TicketInfo to and from JSON. Reading collects the values of known keys into nullable
 * locals and then requires all three of them. Writing emits the same three keys in a fixed order.
 * Both directions share one Boolean adapter taken from the supplied Moshi.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TicketInfoJsonAdapter(moshi: Moshi) : JsonAdapter<TicketInfo>() {
    /**
     * fromJson matches keys by index (pax=0, period=1, category=2), so this order must match its
     * when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pax", "period", "category")

    /**
     * One adapter serves all three fields, and "showPax" is only the field name Moshi reports in
     * its errors.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "showPax")

    override fun toString(): String = "GeneratedJsonAdapter(TicketInfo)"

    override fun fromJson(reader: JsonReader): TicketInfo {
        // Locals start as null so that an absent key can be told apart from false.
        var showPax: Boolean? = null
        var showPeriod: Boolean? = null
        var showCategory: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index of a matched key, or -1 for any other key. A repeated
            // key overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> showPax = booleanAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'showPax' was null at ${reader.path}")
                1 -> showPeriod = booleanAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'showPeriod' was null at ${reader.path}")
                2 -> showCategory = booleanAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'showCategory' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown pairs are dropped, so {"pax":true,"x":1,...} ignores x.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With input {"pax":true,"period":false}, this throws because showCategory is missing.
        return TicketInfo(
            showPax = showPax
                ?: throw JsonDataException("Required property 'showPax' missing at ${reader.path}"),
            showPeriod = showPeriod
                ?: throw JsonDataException("Required property 'showPeriod' missing at ${reader.path}"),
            showCategory = showCategory
                ?: throw JsonDataException("Required property 'showCategory' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: TicketInfo?) {
        if (value == null) {
            // The value type is non-null, so nulls are rejected here.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // These names match the ones in options, so the output parses back through fromJson.
        writer.name("pax")
        booleanAdapter.toJson(writer, value.showPax)
        writer.name("period")
        booleanAdapter.toJson(writer, value.showPeriod)
        writer.name("category")
        booleanAdapter.toJson(writer, value.showCategory)
        writer.endObject()
    }
}
