/*
 * Builds request objects over a Retrofit service: requestToken and revokeToken return objects
 * whose execute makes the blocking call and passes it to body, which throws on a non-2xx reply and
 * otherwise gives the parsed body.
 */
package unnamed;

import com.obdera.oauth.authenticaton.rest.AuthenticationRest;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * OAuth 2 token calls of a server: exchange of an authorization code and revocation of the
 * client's token.
 */
public class AuthApi {
    public final AuthenticationRest rest;

    public AuthApi(ApiServiceBase client) {
        // The service proxy is made once and shared by every request this instance creates.
        this.rest = client.create(AuthenticationRest.class);
    }

    public TokenRequest requestToken(ClientCredentials credentials, String redirectUri) {
        return new TokenRequest(credentials, redirectUri);
    }

    public RevokeRequest revokeToken() {
        return new RevokeRequest();
    }

    /** Any reply other than 2xx throws, with the status in the message. */
    static <T> T body(Call<T> call) throws IOException {
        // execute blocks the calling thread until the reply arrives.
        Response<T> response = call.execute();
        if (!response.isSuccessful()) throw new HttpStatusException(response.message(), response.code());
        return response.body();
    }

    public class TokenRequest {
        public final ClientCredentials credentials;
        public final String redirectUri;
        /**
         * Stays null until code() is called; set it before execute.
         */
        public String code;

        TokenRequest(ClientCredentials credentials, String redirectUri) {
            this.credentials = credentials;
            this.redirectUri = redirectUri;
        }

        public TokenRequest code(String code) {
            this.code = code;
            return this;
        }

        public AuthToken execute() throws IOException {
            // Sends the fixed authorization_code grant with the client's id and secret.
            return body(rest.token(credentials.clientId, credentials.clientSecret, "authorization_code", redirectUri, code));
        }
    }

    public class RevokeRequest {
        public Void execute() throws IOException {
            return body(rest.deauthorize());
        }
    }
}
