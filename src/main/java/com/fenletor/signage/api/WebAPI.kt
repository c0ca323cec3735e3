/*
 * Builds the Retrofit client for the signage server's handler endpoints. The constructor first
 * creates an OkHttp client with 5-second connect and read timeouts, retry on connection failure,
 * and an interceptor that logs each request. It then reads the base URL from the ConfigManager
 * singleton and uses Gson to turn every response into a JsonObject. Callbacks are posted to the
 * main looper. Callers reach each endpoint through the service field.
 */
package com.fenletor.signage.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.JsonObject
import com.fenletor.signage.core.ConfigManager

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query

class WebAPI {

    var context: Context? = null
    private var TAG = WebAPI::class.java.simpleName
    val service: Service

    /**
     * Form-encoded calls send each map entry as a body field. getDevice sends its two values as
     * query parameters added after the action parameter already in the path. getParentsList sends
     * no arguments.
     */
    interface Service {

        /**
         * The leading slash resolves each path from the host root, so any path segment in the
         * configured base URL is dropped.
         */
        @FormUrlEncoded
        @POST("/signagehandler.ashx?action=checkregistration")
        fun checkRegistration(@FieldMap fields: Map<String, String>): Call<JsonObject>

        @POST("/signagehandler.ashx?action=getDevice")
        fun getDevice(
            @Query("androidID") androidId: String,
            @Query("serial") serialNo: String): Call<JsonObject>

        @FormUrlEncoded
        @POST("/signagehandler.ashx?action=registerDevice")
        fun registerDevice(@FieldMap fields: Map<String, String>): Call<JsonObject>

        @POST("/signagehandler.ashx?action=getParentsList")
        fun getParentsList(): Call<JsonObject>

        @FormUrlEncoded
        @POST("/signagehandler.ashx?action=getplaylist")
        fun getPlaylist(@FieldMap fields: Map<String, String>): Call<JsonObject>

        @FormUrlEncoded
        @POST("/submitLogData.ashx")
        fun submitLogData(@FieldMap fields: Map<String, String>): Call<JsonObject>
    }

    init {
        // The timeout applies separately to connecting and to each read. retryOnConnectionFailure
        // lets OkHttp silently retry a request after a connection problem.
        val httpClient = OkHttpClient.Builder().apply {
            connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            retryOnConnectionFailure(true)
            // Logs every outgoing request before passing it on
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    val request_log =
                        String.format(
                            "Sending request %s on %s%n%s",
                            request.url(),
                            chain.connection(),
                            request.headers()
                        )

                    Log.i(TAG, request_log)

                    return chain.proceed(request)
                }
            })
        }.build()

        // The domain is read once, here, so a WebAPI built before the setting changes keeps the
        // old server. baseUrl throws if the value is not a valid http or https URL.
        val serverDomain = ConfigManager.getInstance().serverDomain
        val retrofit = Retrofit.Builder()
            .baseUrl(serverDomain)
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks on the main thread, as Retrofit does by itself on Android (it checks for Dalvik).
            .callbackExecutor(Handler(Looper.getMainLooper())::post)
            .client(httpClient)
            .build()

        // Retrofit builds the Service implementation from the annotations, and each returned Call
        // can be run only once.
        service = retrofit.create(Service::class.java)
    }

    companion object {
        const val TIMEOUT_SECONDS = 5L
    }
}
