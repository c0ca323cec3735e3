/*
 * Wraps the status object found under the JSON key systemStatus, exposed in Kotlin as message.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SystemStatusResponse(

    @Json(name = "systemStatus")
    val message: SystemStatus
    
)
