/*
 * Retrofit interface for an OAuth2 server. Two form-encoded POSTs to /oauth2/token return an
 * AuthToken, one for an authorization code and one for a refresh token. A POST to
 * /oauth2/deauthorize sends no fields. Each method returns an unexecuted Call.
 */
package com.obdera.oauth.authenticaton.rest;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import unnamed.AuthToken;

public interface AuthenticationRest {
    /**
     * Carries the code and redirect_uri, with the grant type passed in by the caller.
     */
    @FormUrlEncoded
    @POST("/oauth2/token")
    Call<AuthToken> token(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                      @Field("grant_type") String grantType, @Field("redirect_uri") String redirectUri,
                                      @Field("code") String code);

    @FormUrlEncoded
    @POST("/oauth2/token")
    Call<AuthToken> refreshToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                 @Field("grant_type") String grantType, @Field("refresh_token") String refresh);

    /**
     * Void means only the response status is useful.
     */
    @POST("/oauth2/deauthorize")
    Call<Void> deauthorize();

}
