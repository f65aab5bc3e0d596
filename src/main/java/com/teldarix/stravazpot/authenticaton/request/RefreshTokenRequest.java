/*
 * Trades a stored refresh token for a new LoginResult: with() sets the token, then execute posts
 * it with the app credentials under the refresh_token grant.
 */
package com.teldarix.stravazpot.authenticaton.request;

import com.teldarix.stravazpot.authenticaton.api.AuthenticationAPI;
import com.teldarix.stravazpot.authenticaton.model.AppCredentials;
import com.teldarix.stravazpot.authenticaton.model.LoginResult;
import com.teldarix.stravazpot.authenticaton.rest.AuthenticationRest;

/**
 * Trades a refresh token for new tokens.
 */
public class RefreshTokenRequest {
    public final AppCredentials credentials;
    public final AuthenticationRest restService;
    public final AuthenticationAPI api;
    /**
     * Null until with() is called; Retrofit leaves a null field out of the form.
     */
    public String refreshToken;

    public RefreshTokenRequest(AppCredentials credentials, AuthenticationRest restService, AuthenticationAPI api) {
        this.credentials = credentials;
        this.restService = restService;
        this.api = api;
    }

    public RefreshTokenRequest with(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public LoginResult execute() {
        // Uses the same /oauth/token endpoint as GetTokenRequest; only the refresh_token field and
        // the grant type differ.
        return api.execute(restService.refresh(credentials.clientID, credentials.clientSecret, refreshToken, "refresh_token"));
    }
}
