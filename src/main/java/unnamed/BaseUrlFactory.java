package unnamed;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the given value (a "Bearer ..." token) as the Authorization header of every call.
 */
public class BaseUrlFactory implements Interceptor {
    public final String authorization;

    public BaseUrlFactory(String authorization) {
        this.authorization = authorization;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Authorization", authorization).build());
    }
}
