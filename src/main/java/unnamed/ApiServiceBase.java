package unnamed;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the OAuth API clients: holds the Retrofit instance the APIs are created from.
 */
public class ApiServiceBase {
    public final Retrofit retrofit;

    public ApiServiceBase(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /**
     * TLS connections only, unless cleartext is set or the base address itself is plain http.
     */
    public static Retrofit createRetrofit(boolean cleartext, String baseUrl) {
        return buildRetrofit(cleartext, baseUrl, null);
    }

    /**
     * authorization: adds the Authorization header to every call, or null for none.
     */
    public static Retrofit buildRetrofit(boolean cleartext, String baseUrl, Interceptor authorization) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (cleartext || baseUrl.startsWith("http:")) {
            client.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
        } else {
            client.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
        }
        if (authorization != null) client.addInterceptor(authorization);
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
