/*
 * Converts Licence.AppInfo to and from JSON with hand-written key matching. versionCode goes
 * through an @IntString-qualified Int adapter, both string fields share one String adapter, and
 * the nested file object goes to the ApkInfo adapter. fromJson gathers values in any key order and
 * checks that all four are present only after the object closes. toJson writes them back under
 * code, name, filePath and file.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.IntString

class Licence_AppInfoJsonAdapter(moshi: Moshi) : JsonAdapter<Licence.AppInfo>() {

    /**
     * Indices 0 to 3 here are the branch numbers in fromJson, so reordering these names would swap
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code",
            "name",
            "filePath",
            "file")

    // The qualifier annotations are read reflectively from this field by name.
    @IntString
    private val intAtIntStringAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
            Types.getFieldJsonQualifierAnnotations(Licence_AppInfoJsonAdapter::class.java,
                    "intAtIntStringAdapter"), "versionCode")

    /**
     * One adapter serves both versionName and downloadPath. The last argument only names the
     * property in Moshi's error reporting.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter<String>(String::class.java, emptySet(), "versionName")

    private val apkInfoAdapter: JsonAdapter<Licence.AppInfo.ApkInfo> =
            moshi.adapter<Licence.AppInfo.ApkInfo>(Licence.AppInfo.ApkInfo::class.java,
            emptySet(), "apk")

    override fun fromJson(reader: JsonReader): Licence.AppInfo {
        var localVersionCode: Int? = null
        var localVersionName: String? = null
        var localDownloadPath: String? = null
        var localApk: Licence.AppInfo.ApkInfo? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for any of the four keys fails at once with the reader's current
                // path, while an unknown key is skipped. If a key repeats, its last value wins.
                0 -> localVersionCode = intAtIntStringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'versionCode' was null at ${reader.path}")
                1 -> localVersionName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'versionName' was null at ${reader.path}")
                2 -> localDownloadPath = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'downloadPath' was null at ${reader.path}")
                3 -> localApk =
                        apkInfoAdapter.fromJson(reader) ?: throw JsonDataException(
                                "Non-null value 'apk' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // versionCode is checked first through let: if it is absent, that error is thrown even
        // when other fields are also missing. Otherwise versionName, downloadPath and apk are
        // checked in that order. For example, {"name":"1.0","file":{…}} reports the missing
        // versionCode, and adding a code then reports the missing downloadPath.
        return localVersionCode?.let {
            Licence.AppInfo(versionCode = it, versionName = localVersionName ?:
                    throw JsonDataException("Required property 'versionName' missing at ${reader.path}"),
                    downloadPath = localDownloadPath ?: throw JsonDataException(
                    "Required property 'downloadPath' missing at ${reader.path}"), apk = localApk ?:
                    throw JsonDataException("Required property 'apk' missing at ${reader.path}"))
        } ?: throw JsonDataException("Required property 'versionCode' missing at ${reader.path}")
    }

    /**
     * Writing a null AppInfo throws, so a caller that passes a null app must use a null-safe
     * wrapper of this adapter.
     */
    override fun toJson(writer: JsonWriter, value: Licence.AppInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }

        writer.beginObject()
        writer.name("code")
        intAtIntStringAdapter.toJson(writer, value.versionCode)

        writer.name("name")
        stringAdapter.toJson(writer, value.versionName)

        writer.name("filePath")
        stringAdapter.toJson(writer, value.downloadPath)

        writer.name("file")
        apkInfoAdapter.toJson(writer, value.apk)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Licence.AppInfo)"
    }
}
