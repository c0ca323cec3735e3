/*
 * Reads and writes Licence.DeviceInfo as a JSON object keyed application, deviceId, name,
 * ipAddress and acPower. fromJson gathers values into locals in any key order and skips
 * unrecognised keys. It checks the required fields once the object is closed, and only ipAddress
 * may be null or absent. toJson emits all five keys in a fixed order, mapping the Kotlin property
 * isAcPower to the JSON key acPower.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class Licence_DeviceInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Licence.DeviceInfo>() {
    /**
     * The position of each key in this list is the index selectName returns, so reordering the
     * list requires reordering the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("application", "deviceId",
        "name", "ipAddress", "acPower")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "application")

    /**
     * This is kept separate from stringAdapter because ipAddress accepts JSON null, which this
     * adapter passes through instead of rejecting.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "ipAddress")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "isAcPower")

    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("Licence.DeviceInfo").append(')') }

    override fun fromJson(reader: JsonReader): Licence.DeviceInfo {
        var application: String? = null
        var deviceId: String? = null
        var name: String? = null
        var ipAddress: String? = null
        var acPower: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                 0 -> application = stringAdapter.fromJson(reader) ?: throw
                         JsonDataException("Non-null value 'application' was null at " + reader.path)
                 1 -> deviceId = stringAdapter.fromJson(reader) ?: throw
                         JsonDataException("Non-null value 'deviceId' was null at " + reader.path)
                 2 -> name = stringAdapter.fromJson(reader) ?: throw
                         JsonDataException("Non-null value 'name' was null at " + reader.path)
                 // There is no null check: a JSON null and a missing key both leave ipAddress
                 // null, and the constructor accepts that.
                 3 -> ipAddress = nullableStringAdapter.fromJson(reader)
                 // The error messages name the property isAcPower even though the JSON key is
                 // acPower.
                 4 -> acPower = booleanAdapter.fromJson(reader) ?: throw
                         JsonDataException("Non-null value 'isAcPower' was null at " + reader.path)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"application":"x","deviceId":"d","name":"n","acPower":true} yields a
        // DeviceInfo with ipAddress null; dropping acPower throws "Required property 'isAcPower'
        // missing".
        return Licence.DeviceInfo(
            application = application ?: throw JsonDataException(
                    "Required property 'application' missing at " + reader.path),
            deviceId = deviceId ?: throw JsonDataException(
                    "Required property 'deviceId' missing at " + reader.path),
            name = name ?: throw JsonDataException("Required property 'name' missing at " + reader.path),
            isAcPower = acPower ?: throw JsonDataException(
                    "Required property 'isAcPower' missing at " + reader.path),
            ipAddress = ipAddress
        )
    }

    override fun toJson(writer: JsonWriter, value: Licence.DeviceInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("application")
        stringAdapter.toJson(writer, value.application)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value.deviceId)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("ipAddress")
        // A null ipAddress is written through the nullable adapter; whether the key then appears
        // with null or is dropped depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.ipAddress)
        writer.name("acPower")
        booleanAdapter.toJson(writer, value.isAcPower)
        writer.endObject()
    }
}
