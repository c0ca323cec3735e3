/*
 * Converts Config to and from a JSON object with Moshi, handing each property to an adapter
 * obtained from the Moshi instance at construction. fromJson reads the object once, matches each
 * key against a fixed option list and keeps each value in a nullable local. It builds the Config
 * only after the closing brace, so keys may appear in any order. toJson writes the seven
 * properties back in a fixed order. Every property is required and non-null, and unknown keys are
 * skipped.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Config>() {
    /**
     * The position of each name here is the index selectName returns, so the when branches in
     * fromJson depend on this order; for example "queue" is index 2 and lands in the queue branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("version", "shopInfo", "queue",
        "booking", "customize", "labels", "status")

    /**
     * The adapter is chosen by type and the empty qualifier set; the last argument only names the
     * field in Moshi's lookup.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "version")

    private val shopInfoAdapter: JsonAdapter<ShopInfo> = moshi.adapter(ShopInfo::class.java,
        emptySet(), "shopInfo")

    private val queueConfigAdapter: JsonAdapter<QueueConfig> = moshi.adapter(QueueConfig::class.java,
        emptySet(), "queue")

    private val bookingConfigAdapter: JsonAdapter<BookingConfig> =
        moshi.adapter(BookingConfig::class.java, emptySet(), "booking")

    private val customizeAdapter: JsonAdapter<Customize> = moshi.adapter(Customize::class.java,
        emptySet(), "customize")

    /**
     * Types.newParameterizedType builds the Map<String, Label> type at runtime, because a Kotlin
     * class literal cannot carry generic arguments.
     */
    private val mapOfStringLabelAdapter: JsonAdapter<Map<String, Label>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Label::class.java), emptySet(), "labels")

    private val statusAdapter: JsonAdapter<Status> = moshi.adapter(Status::class.java, emptySet(),
        "status")

    override fun fromJson(reader: JsonReader): Config {
        // Each local starts as null to mean "not seen yet"; after the loop, a local that is still
        // null means its key was absent.
        var version: String? = null
        var shopInfo: ShopInfo? = null
        var queue: QueueConfig? = null
        var booking: BookingConfig? = null
        var customize: Customize? = null
        var labels: Map<String, Label>? = null
        var status: Status? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present but holds a JSON null fails here, apart from the
                // missing-key check below, so the two cases give different messages.
                0 -> version = stringAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'version' was null at ${reader.path}")
                1 -> shopInfo = shopInfoAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'shopInfo' was null at ${reader.path}")
                2 -> queue = queueConfigAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'queue' was null at ${reader.path}")
                3 -> booking = bookingConfigAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'booking' was null at ${reader.path}")
                4 -> customize = customizeAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'customize' was null at ${reader.path}")
                5 -> labels = mapOfStringLabelAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'labels' was null at ${reader.path}")
                6 -> status = statusAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'status' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes the whole value, including any nested object or array, so
                    // the reader is positioned at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If a key appears twice, the later value wins because the local is simply overwritten.
        // Any key never seen throws here, with the reader's current path in the message.
        return Config(
                version = version ?: throw JsonDataException(
                        "Required property 'version' missing at ${reader.path}"),
                shopInfo = shopInfo ?: throw JsonDataException(
                        "Required property 'shopInfo' missing at ${reader.path}"),
                queue = queue ?: throw JsonDataException(
                        "Required property 'queue' missing at ${reader.path}"),
                booking = booking ?: throw JsonDataException(
                        "Required property 'booking' missing at ${reader.path}"),
                customize = customize ?: throw JsonDataException(
                        "Required property 'customize' missing at ${reader.path}"),
                labels = labels ?: throw JsonDataException(
                        "Required property 'labels' missing at ${reader.path}"),
                status = status ?: throw JsonDataException(
                        "Required property 'status' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: Config?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Names are written in the same order as the option list, and each name matches a key that
        // fromJson recognizes, so the output can be read back by fromJson.
        writer.beginObject()
        writer.name("version")
        stringAdapter.toJson(writer, value.version)
        writer.name("shopInfo")
        shopInfoAdapter.toJson(writer, value.shopInfo)
        writer.name("queue")
        queueConfigAdapter.toJson(writer, value.queue)
        writer.name("booking")
        bookingConfigAdapter.toJson(writer, value.booking)
        writer.name("customize")
        customizeAdapter.toJson(writer, value.customize)
        writer.name("labels")
        mapOfStringLabelAdapter.toJson(writer, value.labels)
        writer.name("status")
        statusAdapter.toJson(writer, value.status)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Config)"
}
