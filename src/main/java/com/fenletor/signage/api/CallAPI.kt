/*
 * Gives one shared object for calling the signage server. Each request first runs ConfigManager's
 * connection check, then builds a new WebAPI and enqueues its call. Results come back through
 * ApiResponseCallbackAdapter, which turns them into an (error, result) pair for the caller's
 * lambda: on success the error is null, on failure the result is null. registerDevice and
 * submitLogData merge the device info built from context into their post data, so context should
 * be set before calling them.
 */
package com.fenletor.signage.api

import android.content.Context
import com.google.gson.JsonObject
import com.fenletor.collector.DeviceInfoDataFactory
import com.fenletor.data.model.DeviceResponse
import com.fenletor.data.response.ParentsListResponse
import com.fenletor.data.response.RegistrationStatusResponse
import com.fenletor.signage.core.ConfigManager
import retrofit2.Call
import retrofit2.Response

object CallAPI {

    private var TAG: String = javaClass.simpleName
    /**
     * Read by makePostData when the device info is built.
     */
    var context: Context? = null

    private fun makePostData(): Map<String, String> {
        val result: MutableMap<String, String> = HashMap<String, String>()
        // Entry keys are converted with toString, so the server always receives string keys.
        DeviceInfoDataFactory(context).createDeviceInfoData().forEach {
            result[it.key.toString()] = it.value
        }
        return result
    }

    /**
     * Get the parents list
     */
    fun getParentsList(callback: (Throwable?, ParentsListResponse?) -> Unit) {
        // The catch reports anything thrown at once by the connection check or while building and
        // enqueuing the call, straight away on the caller's thread; network results arrive later
        // through the adapter.
        try {
            ConfigManager.getInstance().checkServerConnection()
            WebAPI().service.getParentsList()
                .enqueue(
                    ApiResponseCallbackAdapter<ParentsListResponse>(
                        object : ApiResponseCallbackAdapter.Callback<ParentsListResponse> {
                            override fun onSuccessfulResponse(responseBody: ParentsListResponse) {
                                callback(null, responseBody)
                            }

                            override fun onFailure(t: Throwable) {
                                callback(t, null)
                            }
                        },
                        ParentsListResponse::class.java))
        } catch (e: Exception) {
            callback(e, null)
        }
    }

    /**
     * Registers this device, sending the device info together with the given fields
     */
    fun registerDevice(
        fields: Map<String, String>,
        callback: (Throwable?, RegistrationStatusResponse?) -> Unit) {
        try {
            ConfigManager.getInstance().checkServerConnection()
            val postData: MutableMap<String, String> = HashMap<String, String>()
            postData.putAll(makePostData())
            // The caller's fields go in after the device info, so when both use the same key the
            // caller's value is sent.
            postData.putAll(fields)
            WebAPI().service.registerDevice(postData)
                .enqueue(
                    ApiResponseCallbackAdapter<RegistrationStatusResponse>(
                        object : ApiResponseCallbackAdapter.Callback<RegistrationStatusResponse> {
                            override fun onSuccessfulResponse(responseBody: RegistrationStatusResponse) {
                                callback(null, responseBody)
                            }

                            override fun onFailure(t: Throwable) {
                                callback(t, null)
                            }
                        },
                        RegistrationStatusResponse::class.java))
        } catch (e: Exception) {
            callback(e, null)
        }
    }


    /**
     * Submits log data together with the device info; the result is ignored
     */
    @Throws(Exception::class)
    fun submitLogData(fields: Map<String, String>) {
        // There is no try here, so a failed connection check or an error while building the call
        // is thrown to the caller, as @Throws declares.
        ConfigManager.getInstance().checkServerConnection()
        val postData: MutableMap<String, String> = HashMap<String, String>()
        postData.putAll(makePostData())
        postData.putAll(fields)
        WebAPI().service.submitLogData(postData)
            .enqueue(object : retrofit2.Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                }
            })
    }


    /**
     * Get the device for the given androidId and serialNo
     */
    fun getDevice(
        callback: (Throwable?, DeviceResponse?) -> Unit,
        androidId: String,
        serialNo: String
    ) {
        try {
            ConfigManager.getInstance().checkServerConnection()
            // androidId and serialNo are passed to the service as given; unlike registration, no
            // device info is added.
            WebAPI().service.getDevice(androidId, serialNo).enqueue(
                ApiResponseCallbackAdapter<DeviceResponse>(
                    object : ApiResponseCallbackAdapter.Callback<DeviceResponse> {
                        override fun onSuccessfulResponse(responseBody: DeviceResponse) {
                            callback(null, responseBody)
                        }

                        override fun onFailure(t: Throwable) {
                            callback(t, null)
                        }
                    },
                    DeviceResponse::class.java))
        } catch (e: Exception) {
            callback(e, null)
        }
    }


}
