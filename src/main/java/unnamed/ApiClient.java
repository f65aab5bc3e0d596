/*
 * Creates API clients: a static factory returns a Builder carrying the base URL and API key, and
 * build() hands those and the logging flag to buildRetrofit, then wraps the resulting Retrofit in
 * an ApiClient through the ApiServiceBase constructor.
 */
package unnamed;

import retrofit2.Retrofit;

public class ApiClient extends ApiServiceBase {

    public static Builder createFromUrl(String baseUrl, String apiKey) {
        return new Builder(baseUrl, apiKey);
    }

    public static Builder create(BearerToken token, String apiKey) {
        // The token's string form is used directly as the base URL.
        return createFromUrl(token.toString(), apiKey);
    }

    public ApiClient(Retrofit retrofit) {
        super(retrofit);

    }

    public static class Builder {

        public final String baseUrl;
        public final String apiKey;
        public boolean logging = false;

        public Builder(String baseUrl, String apiKey) {
            this.baseUrl = baseUrl;
            this.apiKey = apiKey;
        }

        public ApiClient build() {
            Retrofit retrofit = buildRetrofit(logging, apiKey, new BaseUrlFactory(baseUrl));
            return new ApiClient(retrofit);
        }

    }

}
