/*
 * Declares the Retrofit HTTP endpoints of the queue client as suspend functions, so they can only
 * be called from a coroutine. Calls that return a body type directly throw on a non-2xx status,
 * while getLicence and fetchSystemStatus return a Response whose status callers check themselves.
 */
package com.fenletor.layout.queue_v4

import com.fenletor.model.Config
import com.fenletor.model.DeviceRegisterParams
import com.fenletor.model.Licence
import com.fenletor.model.RequestTicketParams
import com.fenletor.model.RequestTicketResponse
import com.fenletor.model.SystemStatusResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface WebAPI {

    @GET("/goQueue.json")
    suspend fun goQueueJSON(): Config

    @POST("/api/devices")
    suspend fun devicesRegister(@Body params: DeviceRegisterParams): ResponseBody

    @GET("/api/devices/{id}")
    suspend fun getLicence(@Path("id") deviceId: String): Response<Licence>

    @POST("/api/v3/requestTicket")
    suspend fun requestTicket(@Body params: RequestTicketParams): RequestTicketResponse

    @POST("/api/call-assist")
    suspend fun callAssist(): ResponseBody

    /**
     * The action stays fixed in the path's query string, and Retrofit appends version as a further
     * query parameter.
     */
    @POST("/service.ashx?action=checkSystemStatus")
    suspend fun fetchSystemStatus(@Query("version") version: String): Response<SystemStatusResponse>
}
