/*
 * Attaches one fixed Basic authorization header to every outgoing request, so callers never add it
 * themselves.
 */
package de.norlerex.dev.wfc.other;

import androidx.annotation.NonNull;

import de.norlerex.dev.wfc.WFC;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the HTTP Basic authorization of the REST service to every request of the Retrofit clients.
 * The per-user access and secret keys are sent separately as headers by the interfaces.
 */
public class AuthInterceptor implements Interceptor {

    /**
     * Encoded once per interceptor, since the value never changes between requests.
     */
    private final String credentials = Credentials.basic(WFC.HEADER_VALUE_AUTH_USERNAME, WFC.HEADER_VALUE_AUTH_PASSWORD);

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // header() replaces any value already set under this key instead of adding a second one,
        // and the copy, not the original request, is sent on.
        Request authenticatedRequest = chain.request().newBuilder()
                .header(WFC.HEADER_KEY_AUTH, credentials)
                .build();
        return chain.proceed(authenticatedRequest);
    }
}
