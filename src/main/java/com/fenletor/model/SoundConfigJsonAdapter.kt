/*
 * Reads and writes SoundConfig as a JSON object whose keys soundFrom, locale and interval hold the
 * from, speeches and interval properties. fromJson collects each value into a nullable local while
 * walking the object and skips unknown keys. It builds SoundConfig only after endObject, so a
 * missing key fails once the whole object is consumed. toJson writes the three keys in the same
 * fixed order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class SoundConfigJsonAdapter(moshi: Moshi) : JsonAdapter<SoundConfig>() {

    /**
     * Each name's position in this list is the branch number selectName returns in fromJson, so
     * reordering it sends values to the wrong property; for example, the key locale yields 1 and
     * is read as the speeches array.
     */
    private val options = JsonReader.Options.of("soundFrom", "locale", "interval")
    private val systemRoleAdapter: JsonAdapter<SystemRole> = moshi.adapter(SystemRole::class.java, setOf(), "from")
    private val arrayOfSpeechAdapter: JsonAdapter<Array<Speech>> = moshi.adapter(Types.arrayOf(Speech::class.java), setOf(), "speeches")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, setOf(), "interval")

    override fun fromJson(reader: JsonReader): SoundConfig {
        var from: SystemRole? = null
        var speeches: Array<Speech>? = null
        var interval: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key repeated in the input overwrites the value read earlier.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws here at once, while an absent key is only
                    // detected after the loop.
                    from = systemRoleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'from' was null at ${reader.path}")
                }
                1 -> speeches = arrayOfSpeechAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'speeches' was null at ${reader.path}")
                2 -> interval = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'interval' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return SoundConfig(from ?: throw JsonDataException("Required property 'from' missing at ${reader.path}"),
            speeches ?: throw JsonDataException("Required property 'speeches' missing at ${reader.path}"),
            interval ?: throw JsonDataException("Required property 'interval' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: SoundConfig?) {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("soundFrom")
        systemRoleAdapter.toJson(writer, value.from)
        writer.name("locale")
        arrayOfSpeechAdapter.toJson(writer, value.speeches)
        writer.name("interval")
        intAdapter.toJson(writer, value.interval)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SoundConfig)"
}
