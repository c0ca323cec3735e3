/*
 * Converts DeviceRegisterParams to and from a JSON object with Moshi's streaming reader and
 * writer. fromJson reads the object's keys once, matches each against a fixed option list and
 * stores the values in local nullable variables, then checks the required ones and builds the
 * object. toJson writes the four keys in a fixed order. The JSON key "acPower" maps to the
 * isAcPower property, and the other three keys match their property names.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Generated json adapter for DeviceRegisterParams data class.
 */
class DeviceRegisterParamsJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceRegisterParams>() {
    /**
     * Order matters: selectName returns the index into this list, so 0 is name, 1 deviceId, 2
     * ipAddress and 3 acPower, which must match the when branches below.
     */
    private val options = JsonReader.Options.of("name", "deviceId", "ipAddress", "acPower")
    private val stringAdapter = moshi.adapter<String>(String::class.java, kotlin.collections.emptySet(), "name")
    /**
     * Used only for ipAddress, the one property that may be null or absent.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, kotlin.collections.emptySet(), "ipAddress")

    override fun fromJson(reader: JsonReader): DeviceRegisterParams {
        var name: String? = null
        var deviceId: String? = null
        var ipAddress: String? = null
        var isAcPower: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A key not in options gives -1 and is skipped along with its value, so unknown fields
            // are ignored; a repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                    }
                }
                1 -> {
                    deviceId = stringAdapter.fromJson(reader)
                    if (deviceId == null) {
                        throw JsonDataException("Non-null value 'deviceId' was null at ${reader.path}")
                    }
                }
                2 -> {
                    // There is no null check here, so an explicit null and a missing key both
                    // leave ipAddress null.
                    ipAddress = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    isAcPower = stringAdapter.fromJson(reader)
                    if (isAcPower == null) {
                        throw JsonDataException("Non-null value 'isAcPower' was null at ${reader.path}")
                    }
                }
            }
        }
        reader.endObject()

        // These checks catch keys that never appeared, since an explicit null was already rejected
        // inside the loop; for example {"name":"a","deviceId":"b"} fails here on acPower.
        if (name == null) {
            throw JsonDataException("Required property 'name' missing at ${reader.path}")
        }
        if (deviceId == null) {
            throw JsonDataException("Required property 'deviceId' missing at ${reader.path}")
        }
        if (isAcPower == null) {
            throw JsonDataException("Required property 'isAcPower' missing at ${reader.path}")
        }

        return DeviceRegisterParams(name, deviceId, ipAddress, isAcPower)
    }

    override fun toJson(writer: JsonWriter, value: DeviceRegisterParams?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value.deviceId)
        // ipAddress goes through the nullable adapter so a null property can still be passed to
        // the writer.
        writer.name("ipAddress")
        nullableStringAdapter.toJson(writer, value.ipAddress)
        writer.name("acPower")
        stringAdapter.toJson(writer, value.isAcPower)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(DeviceRegisterParams)"
    }
}
