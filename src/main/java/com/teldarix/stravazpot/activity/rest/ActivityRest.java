/*
 * Declares the Retrofit calls for activities: fetch one by id, page through related activities or
 * the athlete's own, and change an activity's sport type.
 */
package com.teldarix.stravazpot.activity.rest;

import com.teldarix.stravazpot.activity.model.Activity;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Activity endpoints. A null parameter is left out of the request.
 */
public interface ActivityRest {

    @GET("activities/{id}")
    Call<Activity> getActivity(@Path("id") long id, @Query("include_all_efforts") Boolean includeAllEfforts);

    @GET("activities/{id}/related")
    Call<List<Activity>> getRelatedActivities(@Path("id") long id, @Query("page") Integer page, @Query("per_page") Integer perPage);

    /**
     * before and after are seconds since 1970, the form ListMyActivitiesRequest produces from
     * Time.getSeconds.
     */
    @GET("athlete/activities")
    Call<List<Activity>> getMyActivities(@Query("before") Integer before, @Query("after") Integer after,
                                         @Query("page") Integer page, @Query("per_page") Integer perPage);

    @FormUrlEncoded
    @PUT("activities/{id}")
    Call<Activity> updateSportType(@Path("id") long id, @Field("sport_type") String sportType);
}
