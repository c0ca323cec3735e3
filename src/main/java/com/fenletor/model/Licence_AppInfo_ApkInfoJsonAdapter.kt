/*
 * Converts Licence.AppInfo.ApkInfo to and from a JSON object with the keys filename, size and
 * mimetype, using Moshi's String and Long adapters for the values. fromJson collects each known
 * key into a local, skips unknown keys, and builds the object only after the closing brace. All
 * three fields must therefore be present and non-null. toJson writes the same three keys in a
 * fixed order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class Licence_AppInfo_ApkInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Licence.AppInfo.ApkInfo>() {
    /**
     * Order matters here: selectName returns 0, 1 or 2 for these keys, and the when branches in
     * fromJson depend on that order; the JSON key filename fills the Kotlin property name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("filename", "size", "mimetype")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "size")

    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("Licence.AppInfo.ApkInfo").append(')') }

    override fun fromJson(reader: JsonReader): Licence.AppInfo.ApkInfo {
        var name: String? = null
        var size: Long? = null
        var mimetype: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                 // An explicit JSON null fails here at once, while an absent key fails only after
                 // the loop; a repeated key keeps its last value.
                 0 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                         "Non-null value 'name' was null at " + reader.path)
                 1 -> size = longAdapter.fromJson(reader) ?: throw JsonDataException(
                         "Non-null value 'size' was null at " + reader.path)
                 2 -> mimetype = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                         "Non-null value 'mimetype' was null at " + reader.path)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"filename":"a.apk","size":10} leaves mimetype null, so construction throws
        // "Required property 'mimetype' missing".
        return Licence.AppInfo.ApkInfo(
            name = name ?: throw JsonDataException("Required property 'name' missing at " + reader.path),
            size = size ?: throw JsonDataException("Required property 'size' missing at " + reader.path),
            mimetype = mimetype ?: throw JsonDataException(
                    "Required property 'mimetype' missing at " + reader.path)
        )
    }

    override fun toJson(writer: JsonWriter, value: Licence.AppInfo.ApkInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("filename")
        stringAdapter.toJson(writer, value.name)
        writer.name("size")
        longAdapter.toJson(writer, value.size)
        writer.name("mimetype")
        stringAdapter.toJson(writer, value.mimetype)
        writer.endObject()
    }
}
