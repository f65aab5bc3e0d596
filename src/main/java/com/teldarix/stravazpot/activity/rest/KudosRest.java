/*
 * Declares the Retrofit call that fetches one page of the athletes who gave an activity kudos, as
 * Athlete objects.
 */
package com.teldarix.stravazpot.activity.rest;

import com.teldarix.stravazpot.athlete.model.Athlete;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface KudosRest {

    @GET("activities/{id}/kudos")
    Call<List<Athlete>> getActivityKudos(@Path("id") long id, @Query("page") Integer page, @Query("per_page") Integer perPage);
}
