/*
 * Builds a Retrofit for the login endpoints. Its base is the server root, its client is a plain
 * OkHttpClient with no auth header, and it parses JSON with StravaServer's Gson so Token fields
 * parse.
 */
package com.teldarix.stravazpot.common.api;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Set-up for the login calls, which need no token: {@code AuthenticationConfig.create().build()}.
 */
public class AuthenticationConfig extends Config {

    public AuthenticationConfig(Retrofit retrofit) {
        super(retrofit);
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        public AuthenticationConfig build() {
            // Reads the root at build time, so setRootUrl has to run first to take effect here.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(StravaServer.getRootUrl())
                    .client(new OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create(StravaServer.gson()))
                    .build();
            return new AuthenticationConfig(retrofit);
        }
    }
}
