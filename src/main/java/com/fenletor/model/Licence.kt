/*
 * Models a licence payload as Moshi-mapped data classes: a required device record, an optional app
 * version with its APK file details, and an array of file names. @Json renames map JSON keys such
 * as downloadableFiles and acPower onto differently named properties.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.IntString

@JsonClass(generateAdapter = true)
data class Licence(
    val device: DeviceInfo,
    @Json(name = "appVersion") val app: AppInfo?,
    @Json(name = "downloadableFiles") val preloadImages: Array<String>
) {
    @JsonClass(generateAdapter = true)
    data class DeviceInfo(
        val application: String,
        val deviceId: String,
        val name: String,
        val ipAddress: String?,
        @Json(name = "acPower") val isAcPower: Boolean
    )

    @JsonClass(generateAdapter = true)
    data class AppInfo(
        @Json(name = "code") @IntString val versionCode: Int,
        @Json(name = "name") val versionName: String,
        @Json(name = "filePath") val downloadPath: String,
        @Json(name = "file") val apk: ApkInfo
    ) {
        @JsonClass(generateAdapter = true)
        data class ApkInfo(
            @Json(name = "filename") val name: String,
            val size: Long,
            val mimetype: String
        )
    }
}
