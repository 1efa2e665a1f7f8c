/*
 * Retrofit declarations for multipart uploads to an order. Each call sends fixed User-Agent, OS
 * and app-version headers, plus the user's access and secret keys as headers.
 */
package de.norlerex.dev.wfc.interfaces.retrofit

import de.norlerex.dev.wfc.model.Response
import de.norlerex.dev.wfc.services.LoginService
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface MediaInterface {

    @Multipart
    @Headers("User-Agent: Norlerex Mobile Application",
        "WFC-APP-OSTYPE: android",
        "WFC-APP-VERSION: 24.4.377.0")
    /**
     * The response body is returned raw, so callers parse it themselves.
     */
    @POST("orders/{id}/document")
    fun addDocument(
            @Header("WFC-APP-USER-ACCESSKEY") accessKey: String?,
            @Header("WFC-APP-USER-SECRETKEY") secretKey: String?,
            @Path("id") orderId: Long,
            @Part("filename") fileName: RequestBody?,
            @Part file: MultipartBody.Part?,
            @Part("category") category: RequestBody?
    ): Call<ResponseBody?>

    @Multipart
    @Headers("User-Agent: Norlerex Mobile Application",
        "WFC-APP-OSTYPE: android",
        "WFC-APP-VERSION: 24.4.377.0")
    /**
     * Posts a compressed archive and parses the reply into Response. When a Kotlin caller omits
     * the key arguments, the defaults read LoginService's current login at that call.
     */
    @POST("orders/{id}/document/compressed")
    fun uploadZippedOrderData(
        @Header("WFC-APP-USER-ACCESSKEY") accessKey: String? = LoginService.getInstance().login.accessKey,
        @Header("WFC-APP-USER-SECRETKEY") secretKey: String? = LoginService.getInstance().login.secretKey,
        @Path("id") orderId: Long,
        @Part("filename") fileName: RequestBody?,
        @Part file: MultipartBody.Part?
    ): Call<Response>
}
