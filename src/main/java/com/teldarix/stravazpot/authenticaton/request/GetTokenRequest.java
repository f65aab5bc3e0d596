/*
 * Exchanges a login code for a LoginResult: withCode sets the code, then execute posts it with the
 * app credentials as an authorization_code grant.
 */
package com.teldarix.stravazpot.authenticaton.request;

import com.teldarix.stravazpot.authenticaton.api.AuthenticationAPI;
import com.teldarix.stravazpot.authenticaton.model.AppCredentials;
import com.teldarix.stravazpot.authenticaton.model.LoginResult;
import com.teldarix.stravazpot.authenticaton.rest.AuthenticationRest;

/**
 * Trades the code from the login page for tokens.
 */
public class GetTokenRequest {
    public final AppCredentials credentials;
    public final AuthenticationRest restService;
    public final AuthenticationAPI api;
    /**
     * Null until withCode is called; Retrofit then leaves the code field out of the form.
     */
    public String code;

    public GetTokenRequest(AppCredentials credentials, AuthenticationRest restService, AuthenticationAPI api) {
        this.credentials = credentials;
        this.restService = restService;
        this.api = api;
    }

    public GetTokenRequest withCode(String code) {
        this.code = code;
        return this;
    }

    public LoginResult execute() {
        // The fixed grant type tells the token endpoint this is a code exchange rather than a
        // refresh.
        return api.execute(restService.token(credentials.clientID, credentials.clientSecret, code, "authorization_code"));
    }
}
