/*
 * Declares the Retrofit call that fetches all catalogs with GET on the relative path catalogs. The
 * caller passes the user's access and secret keys, which are sent as request headers.
 */
package de.norlerex.dev.wfc.interfaces.retrofit;

import de.norlerex.dev.wfc.model.responses.CatalogsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;

public interface CatalogInterface {

    /**
     * Every request carries these fixed headers, including the OS type and app version the server
     * receives, in addition to the per-call key headers.
     */
    @Headers({"User-Agent: Norlerex Mobile Application",
              "Content-Type: application/json",
              "WFC-APP-OSTYPE: android",
              "WFC-APP-VERSION: 24.4.377.1"})
    @GET("catalogs")
    Call<CatalogsResponse> getCatalogs(@Header ("WFC-APP-USER-ACCESSKEY") String accessKey, @Header ("WFC-APP-USER-SECRETKEY") String secretKey);
}
