/*
 * Immutable pair of the app's client id and secret, which GetTokenRequest and RefreshTokenRequest
 * put into their token forms; with is shorthand for the constructor.
 */
package com.teldarix.stravazpot.authenticaton.model;

/**
 * The app's client id and secret.
 */
public class AppCredentials {
    public final int clientID;
    public final String clientSecret;

    public AppCredentials(int clientID, String clientSecret) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
    }

    public static AppCredentials with(int clientID, String clientSecret) {
        return new AppCredentials(clientID, clientSecret);
    }
}
