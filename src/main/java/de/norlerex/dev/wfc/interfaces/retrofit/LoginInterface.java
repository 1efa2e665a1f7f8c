/*
 * Declares the Retrofit login call. It posts the Credentials object as the JSON body and sends the
 * device IMEI in a header, with the same fixed headers as the catalog call.
 */
package de.norlerex.dev.wfc.interfaces.retrofit;

import de.norlerex.dev.wfc.model.Credentials;
import de.norlerex.dev.wfc.model.LoginResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LoginInterface {

    @Headers({"User-Agent: Norlerex Mobile Application",
              "Content-Type: application/json",
              "WFC-APP-OSTYPE: android",
              "WFC-APP-VERSION: 24.4.377.1"})
    @POST("login")
    Call<LoginResponse> login(@Header("WFC-APP-DEVICE-IMEI") String imei, @Body Credentials credentials);

}
