/*
 * Declares the Retrofit calls for the token's own athlete profile and for any athlete's stats by
 * numeric id.
 */
package com.teldarix.stravazpot.athlete.rest;

import com.teldarix.stravazpot.athlete.model.Athlete;
import com.teldarix.stravazpot.athlete.model.Stats;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface AthleteRest {

    @GET("athlete")
    Call<Athlete> getCurrentAthlete();

    @GET("athletes/{id}/stats")
    Call<Stats> getAthleteStats(@Path("id") int athleteID);
}
