/*
 * Declares the stream endpoints for activities and segments. The server is asked to return a map
 * keyed by stream type.
 */
package com.teldarix.stravazpot.stream.rest;

import com.teldarix.stravazpot.stream.model.Stream;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Streams keyed by their type.
 */
public interface StreamRest {

    /**
     * key_by_type is fixed in the path, so the response is a map from type key to Stream. Retrofit
     * adds keys as a further query parameter.
     */
    @GET("activities/{id}/streams?key_by_type=true")
    Call<Map<String, Stream>> getActivityStreams(@Path("id") long id, @Query("keys") String keys);

    @GET("segments/{id}/streams?key_by_type=true")
    Call<Map<String, Stream>> getSegmentStreams(@Path("id") long id, @Query("keys") String keys);
}
