/*
 * Builds an API client on top of a Retrofit instance. The nested builder stores the base URL and a
 * cleartext flag, and build passes both to ApiServiceBase.createRetrofit.
 */
package unnamed;

import retrofit2.Retrofit;

public class AuthApiClient extends ApiServiceBase {
    public AuthApiClient(Retrofit retrofit) {
        super(retrofit);
    }

    public static Builder builder(String baseUrl) {
        return new Builder(baseUrl);
    }

    public static class Builder {
        public final String baseUrl;
        /**
         * Stays false unless the caller sets it before calling build.
         */
        public boolean cleartext = false;

        public Builder(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public AuthApiClient build() {
            return new AuthApiClient(ApiServiceBase.createRetrofit(cleartext, baseUrl));
        }
    }
}
