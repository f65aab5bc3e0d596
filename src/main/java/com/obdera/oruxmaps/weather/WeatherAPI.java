/*
 * Declares the two Retrofit endpoints. Each relative path is resolved against the root URL, and
 * each parameter becomes a query-string value.
 */
package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.weather.pojos.CurrentWeather;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WeatherAPI {
    @GET("weather")
    Call<CurrentWeather> getCurrentWeather(@Query("lat") String lat, @Query("lon") String lon, @Query("lang") String lang, @Query("APPID") String key, @Query("units") String units);


    //forecast?lat=XXXX&lon=YYYY&lang=LANG&APPID=ADASD&units=metric
    @GET("forecast")
    Call<ForecastWeather> getWeather(@Query("lat") String lat, @Query("lon") String lon, @Query("lang") String lang, @Query("APPID") String key, @Query("units") String units);
}
