/*
 * Fetches a forecast for one position and keeps the latest successful result in static fields that
 * all instances share. getForecast first checks that cache against the rounded coordinates and its
 * age. If it doesn't match, it queues a Retrofit call whose onResponse refreshes the cache and
 * then calls back. requestLat and requestLon carry the request's coordinates to onResponse, so the
 * new result is stored under the position it was asked for.
 */
package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.ResponseBody;

public class ForecastWeatherController implements IWeather, Callback<ForecastWeather> {
    public interface CallMe{
        void done(ForecastWeather pojo, String msg);
    }
    /**
     * Static, so a forecast fetched by one controller serves later requests made through any other
     * controller.
     */
    private static ForecastWeather pojo;
    private static String pojoLat, pojoLon;
    private static long pojoTime;
    private CallMe callme;
    private String requestLat, requestLon;

    public ForecastWeatherController(){
    }



    public void getForecast(double latitude, double longitude, CallMe callme){
        ForecastWeather pojo = ForecastWeatherController.pojo;
        // The same five-decimal strings serve as query values and cache keys, so two positions
        // that round to the same text share one cached result.
        String lat = String.format(Locale.US, "%.5f", latitude);
        String lon = String.format(Locale.US, "%.5f", longitude);
        // Serves the cache while it is for the same location and was fetched under 30 minutes
        // ago. The callback still goes through the main thread, as the network path does.
        if(pojo!=null && !pojo.getList().isEmpty() && lat.equals(pojoLat) && lon.equals(pojoLon) && System.currentTimeMillis() - pojoTime < 30*60*1000L){
            Aplicacion.instance.runOnMainThread(() -> callme.done(pojo, ""));
            return;
        }
        this.callme = callme;
        this.requestLat = lat;
        this.requestLon = lon;
        String lang = Aplicacion.locale.getLanguage();
        Retrofit retrofit = new Retrofit
                .Builder()
                .baseUrl(IWeather.rootUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        WeatherAPI weatherAPI = retrofit.create(WeatherAPI.class);
        final Call<ForecastWeather> call = weatherAPI
                .getWeather(
                        lat, lon, lang, K, "metric");
        call.enqueue(this);
    }


    @Override
    public void onFailure(Call<ForecastWeather> call, Throwable t) {
        String m = t.getLocalizedMessage();
        callme.done(null, m == null ? IWeather.ERR : m);
    }

    @Override
    public void onResponse(Call<ForecastWeather> call, Response<ForecastWeather> response) {
        ForecastWeather pojo = null;
        String msg = "";
        if (response.isSuccessful()){
            pojo = response.body();
            // The cache changes only on a successful response, so an error leaves the previous
            // forecast and its time in place.
            ForecastWeatherController.pojo = pojo;
            pojoLat = requestLat;
            pojoLon = requestLon;
            pojoTime = System.currentTimeMillis();
        } else {
            try {
                ResponseBody errorBody = response.errorBody();
                // On an HTTP error the message is the raw error body text, or ERR if the body is
                // absent or reading it throws.
                msg = errorBody != null ? errorBody.string() : IWeather.ERR;
            } catch (Exception e) {
                msg = IWeather.ERR;
            }
        }
        callme.done(pojo, msg);
    }

}
