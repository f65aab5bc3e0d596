/*
 * Declares the OAuth calls: two form posts to the token endpoint, one trading a code and one
 * trading a refresh token, plus a deauthorize post with no body.
 */
package com.teldarix.stravazpot.authenticaton.rest;

import com.teldarix.stravazpot.authenticaton.model.LoginResult;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The login endpoints (at the server root, whatever the configured base).
 */
public interface AuthenticationRest {

    @FormUrlEncoded
    @POST("/oauth/token")
    Call<LoginResult> token(@Field("client_id") int clientID, @Field("client_secret") String clientSecret,
                            @Field("code") String code, @Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("/oauth/token")
    Call<LoginResult> refresh(@Field("client_id") int clientID, @Field("client_secret") String clientSecret,
                              @Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);

    /**
     * Returns the raw ResponseBody because nothing in the answer is mapped, and carries no form
     * annotation because it sends no fields.
     */
    @POST("/oauth/deauthorize")
    Call<ResponseBody> deauthorize();
}
