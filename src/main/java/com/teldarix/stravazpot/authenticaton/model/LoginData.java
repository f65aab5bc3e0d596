package com.teldarix.stravazpot.authenticaton.model;

/**
 * A stored login: access token, refresh token and expiry (seconds since 1970).
 */
public class LoginData {
    public final Token token;
    public final String refreshToken;
    public final long expires;

    public LoginData(Token token, String refreshToken, long expires) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.expires = expires;
    }
}
