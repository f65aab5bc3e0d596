package com.teldarix.stravazpot.common.api;

import com.teldarix.stravazpot.common.api.exception.StravaAPIException;
import com.teldarix.stravazpot.common.api.exception.StravaUnauthorizedException;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Base of the APIs: runs a call on the calling thread and returns its body.
 */
public class StravaAPI {
    public final Config config;

    public StravaAPI(Config config) {
        this.config = config;
    }

    /**
     * Throws StravaUnauthorizedException on 401 and StravaAPIException on any other failure.
     */
    public <T> T execute(Call<T> call) {
        Response<T> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new StravaAPIException("No answer from the server", e);
        }
        if (response.isSuccessful())
            return response.body();
        if (response.code() == 401)
            throw new StravaUnauthorizedException(response.message());
        throw new StravaAPIException("HTTP " + response.code() + " " + response.message());
    }
}
