/*
 * Revokes access by posting to the deauthorize endpoint; the token to revoke comes from the
 * Authorization header of the API's StravaConfig, not from this object.
 */
package com.teldarix.stravazpot.authenticaton.request;

import com.teldarix.stravazpot.authenticaton.api.AuthenticationAPI;
import com.teldarix.stravazpot.authenticaton.rest.AuthenticationRest;

/**
 * Revokes the token the API was built with.
 */
public class DeauthorizeRequest {
    public final AuthenticationRest restService;
    public final AuthenticationAPI api;

    public DeauthorizeRequest(AuthenticationRest restService, AuthenticationAPI api) {
        this.restService = restService;
        this.api = api;
    }

    public void execute() {
        // Failures still throw from execute; a successful body is ignored.
        api.execute(restService.deauthorize());
    }
}
