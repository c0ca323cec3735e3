/*
 * Converts a Licence to and from a JSON object field by field, passing each property to a Moshi
 * adapter that is looked up once in the constructor. fromJson collects values into nullable locals
 * as keys arrive in any order, then builds the Licence after the object closes, so required-field
 * checks run only at the end. toJson writes the three keys in a fixed order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class LicenceJsonAdapter(moshi: Moshi) : JsonAdapter<Licence>() {

    /**
     * The index of each name here is its branch number in fromJson's when, so reordering these
     * names would send values to the wrong property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device",
            "appVersion",
            "downloadableFiles")

    private val deviceInfoAdapter: JsonAdapter<Licence.DeviceInfo> =
            moshi.adapter<Licence.DeviceInfo>(Licence.DeviceInfo::class.java, emptySet(), "device")

    private val appInfoAdapter: JsonAdapter<Licence.AppInfo?> =
            moshi.adapter<Licence.AppInfo?>(Licence.AppInfo::class.java, emptySet(), "app")

    private val arrayOfStringAdapter: JsonAdapter<Array<String>> =
            moshi.adapter<Array<String>>(Types.arrayOf(String::class.java), emptySet(),
            "preloadImages")

    override fun fromJson(reader: JsonReader): Licence {
        var localDevice: Licence.DeviceInfo? = null
        var localApp: Licence.AppInfo? = null
        var localPreloadImages: Array<String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value. Names not in options give -1 and are
            // skipped together with their value, so
            // {"device":{…},"downloadableFiles":[],"extra":1} yields a Licence with app = null and
            // preloadImages empty.
            when (reader.selectName(options)) {
                0 -> localDevice = deviceInfoAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'device' was null at ${reader.path}")
                // app is the only property with no null check, so when appVersion is absent the
                // Licence is built with app = null.
                1 -> localApp = appInfoAdapter.fromJson(reader)
                2 -> localPreloadImages = arrayOfStringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'preloadImages' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Named arguments are evaluated in source order, so a missing device is reported before a
        // missing preloadImages. The path in the message is read after endObject.
        return Licence(device = localDevice ?: throw JsonDataException(
                "Required property 'device' missing at ${reader.path}"), app = localApp,
                preloadImages = localPreloadImages ?: throw JsonDataException(
                "Required property 'preloadImages' missing at ${reader.path}"))
    }

    /**
     * All three keys are written even when app is null, which leaves the null value to
     * appInfoAdapter.
     */
    override fun toJson(writer: JsonWriter, value: Licence?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }

        writer.beginObject()
        writer.name("device")
        deviceInfoAdapter.toJson(writer, value.device)

        writer.name("appVersion")
        appInfoAdapter.toJson(writer, value.app)

        writer.name("downloadableFiles")
        arrayOfStringAdapter.toJson(writer, value.preloadImages)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Licence)"
    }
}
