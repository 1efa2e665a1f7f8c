package de.norlerex.dev.wfc.interfaces.retrofit

import de.norlerex.dev.wfc.model.AssumeOrderResponse
import de.norlerex.dev.wfc.model.FreeOrderTask
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.PoolOrder
import de.norlerex.dev.wfc.model.Response
import de.norlerex.dev.wfc.model.responses.FreeOrderTaskResponse
import de.norlerex.dev.wfc.model.responses.OrdersResponse
import de.norlerex.dev.wfc.model.responses.StockLocationsResponse
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.OrderServiceKt
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Every call sends fixed client headers and the access and secret key headers taken from the
 * user's login.
 */
interface OrderInterface {
    /**
     * Liste mit alle Aufträgen abrufen
     * @param accessKey user access key
     * @param secretKey user secret key
     * @return Response mit Auftragsobjekt
     */
    @GET("orders")
    @Headers("User-Agent: Norlerex Mobile Application",
        "Content-Type: application/json",
        "WFC-APP-OSTYPE: android",
        "WFC-APP-VERSION: 24.4.377.0")
    fun getOrders(@Header("WFC-APP-USER-ACCESSKEY") accessKey: String?,
                  @Header("WFC-APP-USER-SECRETKEY") secretKey: String?): Call<OrdersResponse?>

    /**
     * Auftrag Send
     * @param accessKey user access key
     * @param secretKey user secret key
     * @param orderId Orderid
     * @param order Order
     * @return Response from Server
     */
    @PUT("orders/{id}")
    @Headers("User-Agent: Norlerex Mobile Application", "Content-Type: application/json",
        "WFC-APP-OSTYPE: android",
        "WFC-APP-VERSION: 24.4.377.0")
    /**
     * The contentType parameter is sent as an extra Content-Type header alongside the fixed
     * application/json one.
     */
    fun sendOrders(@Header("Content-Type") contentType: String?,
                   @Header("WFC-APP-USER-ACCESSKEY") accessKey: String?,
                   @Header("WFC-APP-USER-SECRETKEY") secretKey: String?,
                   @Path("id") orderId: Long,
                   @Body order: Order?): Call<Response?>

    /**
     * Lagerorte mit allen Daten lesen
     * @param accessKey user access key
     * @param secretKey user secret key
     * @return Response from Server
     */
    @GET("stocklocations/fullData")
    @Headers("User-Agent: Norlerex Mobile Application", "Content-Type: application/json",
        "WFC-APP-OSTYPE: android",
        "WFC-APP-VERSION: 24.4.377.0")
    /**
     * With no arguments, this reads the keys from LoginService at the moment of the call.
     */
    fun getStockLocationFullData(@Header("WFC-APP-USER-ACCESSKEY") accessKey: String? = LoginService.getInstance().login.accessKey,
                                 @Header("WFC-APP-USER-SECRETKEY") secretKey: String? = LoginService.getInstance().login.secretKey): Call<StockLocationsResponse?>

    /**
     * sending order document
     * @param accessKey user access key
     * @param secretKey user secret key
     * @param orderId Order id
     * @param taskId   the task id
     * @param fileName order data fileName
     * @param file     the file to upload
     * @param category document category
     * @return Response from Server
     */
    @Multipart
    @Headers("User-Agent: Norlerex Mobile Application",
        "WFC-APP-OSTYPE: android",
        "WFC-APP-VERSION: 24.4.377.0")
    /**
     * Here the order id path value is a String, while taskId is a Long.
     */
    @POST("orders/{orderid}/tasks/{id}/document")
    fun addDocument(
            @Header("WFC-APP-USER-ACCESSKEY") accessKey: String?,
            @Header("WFC-APP-USER-SECRETKEY") secretKey: String?,
            @Path("orderid") orderId: String?,
            @Path("id") taskId: Long,
            @Part("filename") fileName: RequestBody?,
            @Part file: MultipartBody.Part?,
            @Part("category") category: RequestBody?
    ): Call<ResponseBody?>

    /**
     * sending order document without order
     * @param accessKey user access key
     * @param secretKey user secret key
     * @param taskId   the task id
     * @param fileName order data fileName
     * @param file     the file to upload
     * @param category document category
     * @return Response from Server
     */
    @Multipart
    @Headers("User-Agent: Norlerex Mobile Application",
        "WFC-APP-OSTYPE: android",
        "WFC-APP-VERSION: 24.4.377.0")
    /**
     * Same multipart layout as addDocument, but the URL is keyed only by the task id.
     */
    @POST("tasks/{id}/document")
    fun addDocumentWithoutOrder(
            @Header("WFC-APP-USER-ACCESSKEY") accessKey: String?,
            @Header("WFC-APP-USER-SECRETKEY") secretKey: String?,
            @Path("id") taskId: Long,
            @Part("filename") fileName: RequestBody?,
            @Part file: MultipartBody.Part?,
            @Part("category") category: RequestBody?
    ): Call<ResponseBody?>

    /**
     * assume pool orders
     * @param accessKey user access key
     * @param secretKey user secret key
     * @param poolOrders the pool order(s) to be assumed
     * @return Response from Server
     */
    @PUT("orders/assume")
    @Headers("User-Agent: Norlerex Mobile Application", "Content-Type: application/json",
        "WFC-APP-OSTYPE: android",
        "WFC-APP-VERSION: 24.4.377.0")
    /**
     * The whole list is sent as one JSON array body; the nullable Call return means callers must
     * handle null.
     */
    fun assumePoolOrders(@Header("WFC-APP-USER-ACCESSKEY") accessKey: String? = LoginService.getInstance().login.accessKey,
                         @Header("WFC-APP-USER-SECRETKEY") secretKey: String? = LoginService.getInstance().login.secretKey,
                         @Body poolOrders: List<PoolOrder?>?): Call<AssumeOrderResponse?>?

    /**
     * Create a free order task
     * @param accessKey user access key
     * @param secretKey user secret key
     * @param orderId Order id
     * @param freeOrderTask free order task info
     * @return Response from Server
     */
    @POST("orders/{orderid}/tasks")
    @Headers("User-Agent: Norlerex Mobile Application", "Content-Type: application/json",
        "WFC-APP-OSTYPE: android", "WFC-APP-VERSION: 24.4.377.0")
    /**
     * As with sendOrders, the contentType parameter adds a second Content-Type header.
     */
    fun sendFreeOrderTask(@Header("Content-Type") contentType: String?,
                          @Header("WFC-APP-USER-ACCESSKEY") accessKey: String?,
                          @Header("WFC-APP-USER-SECRETKEY") secretKey: String?,
                          @Path("orderid") orderId: String?,
                          @Body freeOrderTask: FreeOrderTask?): Call<FreeOrderTaskResponse?>?

    /**
     * Create a free order task without order
     * @param accessKey user access key
     * @param secretKey user secret key
     * @param freeOrderTask free order task info
     * @return Response from Server
     */
    @POST("tasks")
    @Headers("User-Agent: Norlerex Mobile Application", "Content-Type: application/json",
        "WFC-APP-OSTYPE: android", "WFC-APP-VERSION: 24.4.377.0")
    fun sendFreeOrderTaskWithoutOrder(@Header("Content-Type") contentType: String?,
                                      @Header("WFC-APP-USER-ACCESSKEY") accessKey: String?,
                                      @Header("WFC-APP-USER-SECRETKEY") secretKey: String?,
                                      @Body freeOrderTask: FreeOrderTask?): Call<FreeOrderTaskResponse?>?

    /**
     * send order color
     * @param accessKey user access key
     * @param secretKey user secret key
     * @param orderId    the order id
     * @param color Color object
     * @return Response from Server
     */
    @PUT("orders/{id}/color")
    @Headers("User-Agent: Norlerex Mobile Application", "Content-Type: application/json",
        "WFC-APP-OSTYPE: android",
        "WFC-APP-VERSION: 24.4.377.0")
    /**
     * Color is serialised as the JSON body of the PUT; the raw response body is returned without
     * mapping.
     */
    fun sendOrderColor(@Header("WFC-APP-USER-ACCESSKEY") accessKey: String?,
                       @Header("WFC-APP-USER-SECRETKEY") secretKey: String?,
                       @Path("id") orderId: Long,
                       @Body color: OrderServiceKt.Color?): Call<ResponseBody?>
}
