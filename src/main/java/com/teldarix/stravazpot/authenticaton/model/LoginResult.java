package com.teldarix.stravazpot.authenticaton.model;

import com.google.gson.annotations.SerializedName;
import com.teldarix.stravazpot.athlete.model.Athlete;

/**
 * The answer to a login or refresh: tokens, expiry (seconds since 1970) and, after a login, the
 * athlete.
 */
public class LoginResult {
    @SerializedName("access_token")
    public Token token;
    @SerializedName("refresh_token")
    public String refresh_token;
    @SerializedName("expires_at")
    public long expires_at;
    @SerializedName("athlete")
    public Athlete athlete;

    public Token getToken() {
        return token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public Athlete getAthlete() {
        return athlete;
    }
}
