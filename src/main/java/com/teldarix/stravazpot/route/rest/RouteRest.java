/*
 * Declares the route endpoints that Retrofit turns into calls. One lists an athlete's routes page
 * by page, and the other streams a route's GPX export.
 */
package com.teldarix.stravazpot.route.rest;

import com.teldarix.stravazpot.route.model.Route;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface RouteRest {

    @GET("athletes/{id}/routes")
    Call<List<Route>> listRoutes(@Path("id") long athleteID, @Query("page") Integer page, @Query("per_page") Integer perPage);

    /**
     * Retrofit hands the body back unbuffered, so the caller reads it as a stream and must close
     * it.
     */
    @Streaming
    @GET("routes/{id}/export_gpx")
    Call<ResponseBody> exportGpx(@Path("id") long routeID);
}
