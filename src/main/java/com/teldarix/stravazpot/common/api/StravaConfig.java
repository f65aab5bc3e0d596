/*
 * Builds the Retrofit for calls made with a token: an OkHttp interceptor adds the bearer header to
 * each request, the base is the API address under the configured root, and StravaServer's Gson
 * maps the unit types.
 */
package com.teldarix.stravazpot.common.api;

import com.teldarix.stravazpot.authenticaton.model.Token;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Set-up for the API calls made with an athlete's token: {@code StravaConfig.withToken(t).build()}.
 * Every request carries "Authorization: Bearer token".
 */
public class StravaConfig extends Config {

    public StravaConfig(Retrofit retrofit) {
        super(retrofit);
    }

    public static Builder withToken(Token token) {
        return new Builder(token);
    }

    public static class Builder {
        public final Token token;

        public Builder(Token token) {
            this.token = token;
        }

        public StravaConfig build() {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "Bearer " + token)
                            .build()))
                    .build();
            // getApiUrl is read once here, so later setRootUrl calls do not change a config that
            // is already built.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(StravaServer.getApiUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(StravaServer.gson()))
                    .build();
            return new StravaConfig(retrofit);
        }
    }
}
