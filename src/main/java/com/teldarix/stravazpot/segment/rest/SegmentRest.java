/*
 * Declares the endpoint for paged starred segments, with optional page query parameters.
 */
package com.teldarix.stravazpot.segment.rest;

import com.teldarix.stravazpot.segment.model.Segment;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SegmentRest {

    @GET("segments/starred")
    Call<List<Segment>> listMyStarredSegments(@Query("page") Integer page, @Query("per_page") Integer perPage);
}
