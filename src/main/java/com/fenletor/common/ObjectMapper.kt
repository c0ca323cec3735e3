/*
 * Holds Moshi JSON adapters for the system status response and two MQTT action payloads, each
 * built once when the mapper is constructed.
 */
package com.fenletor.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.fenletor.model.MQTTAction
import com.fenletor.model.SystemStatusResponse

class ObjectMapper(moshi: Moshi) {
    /**
     * This reified helper lets each property name its target type instead of passing a Class.
     */
    private inline fun <reified T> Moshi.adapter(): JsonAdapter<T> =
        adapter(T::class.java)

    val systemStatusAction = moshi.adapter<SystemStatusResponse>()
    val printJobCallbackAction = moshi.adapter<MQTTAction.PrintJobCallback>()
    val callNumberAction = moshi.adapter<MQTTAction.CallNumber>()
}
