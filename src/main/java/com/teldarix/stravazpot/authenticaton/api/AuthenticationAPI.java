/*
 * Creates the login request objects; each one shares the AuthenticationRest built here and uses
 * this API as the runner of its call.
 */
package com.teldarix.stravazpot.authenticaton.api;

import com.teldarix.stravazpot.authenticaton.model.AppCredentials;
import com.teldarix.stravazpot.authenticaton.request.DeauthorizeRequest;
import com.teldarix.stravazpot.authenticaton.request.GetTokenRequest;
import com.teldarix.stravazpot.authenticaton.request.RefreshTokenRequest;
import com.teldarix.stravazpot.authenticaton.rest.AuthenticationRest;
import com.teldarix.stravazpot.common.api.Config;
import com.teldarix.stravazpot.common.api.StravaAPI;

/**
 * Login calls: code for tokens, refresh, and (with a StravaConfig) revoking the token.
 */
public class AuthenticationAPI extends StravaAPI {
    public final AuthenticationRest restService;

    /**
     * Accepts any Config: the token exchanges carry the app credentials in their form, while
     * deauthorize relies on the bearer header that a StravaConfig adds.
     */
    public AuthenticationAPI(Config config) {
        super(config);
        // Its paths start with a slash, so they resolve against the server root even when the base
        // URL ends in api/v3/.
        restService = config.create(AuthenticationRest.class);
    }

    public GetTokenRequest getTokenForApp(AppCredentials credentials) {
        return new GetTokenRequest(credentials, restService, this);
    }

    public RefreshTokenRequest refreshToken(AppCredentials credentials) {
        return new RefreshTokenRequest(credentials, restService, this);
    }

    public DeauthorizeRequest deauthorize() {
        return new DeauthorizeRequest(restService, this);
    }
}
