/*
 * Wraps a Retrofit callback that receives a raw JSON object. On a successful response, Gson turns
 * the body into the requested class; every other outcome goes to a single onFailure, so callers
 * handle just two cases.
 */
package com.fenletor.signage.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Response

class ApiResponseCallbackAdapter<T>(
    private val callback: Callback<T>,
    private val classOfT: Class<T>)
    : retrofit2.Callback<JsonObject> {

    interface Callback<T> {
        fun onSuccessfulResponse(responseBody: T)
        fun onFailure(t: Throwable)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
        // A null response is reported as an "Empty response" failure.
        if (response == null) {
            callback.onFailure(Exception("Empty response"))
        } else if (!response.isSuccessful) {
            // Example: a 404 reply arrives as an Exception with the message "HTTP 404".
            callback.onFailure(Exception("HTTP " + response.code()))
        } else {
            // The catch covers Gson parse errors and also anything thrown by the receiver's own
            // onSuccessfulResponse; both reach onFailure.
            try {
                callback.onSuccessfulResponse(
                    Gson().fromJson(response.body(), classOfT))
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        // Network-level failures are passed on unchanged.
        callback.onFailure(t)
    }
}
