/*
 * Fetches current weather for one position from the weather service with Retrofit. getCurrent
 * stores the callback and queues the call. Then exactly one of onFailure or onResponse passes
 * either a parsed CurrentWeather or an error message to it.
 */
package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.weather.pojos.CurrentWeather;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.ResponseBody;

public class CurrentWeatherController implements IWeather, Callback<CurrentWeather> {
    public interface CallMe{
        void done(CurrentWeather pojo, String msg);
    }
    private CallMe callme;

    public CurrentWeatherController(){
    }

    /**
     * Builds a new Retrofit client on each call. A second call before the first one answers
     * replaces the stored callback, so both results go to the newer one.
     */
    public void getCurrent(double latitude, double longitude, CallMe callme){
        this.callme = callme;
        String lang = Aplicacion.locale.getLanguage();
        Retrofit retrofit = new Retrofit
                .Builder()
                .baseUrl(IWeather.rootUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        WeatherAPI weatherAPI = retrofit.create(WeatherAPI.class);
        final Call<CurrentWeather> call = weatherAPI
                .getCurrentWeather(
                        String.format(Locale.US, "%.5f",latitude),
                        String.format(Locale.US, "%.5f", longitude), lang, K, "metric");
        call.enqueue(this);
    }


    @Override
    public void onFailure(Call<CurrentWeather> call, Throwable t) {
        String m = t.getLocalizedMessage();
        // A network failure with no message is reported with the generic ERR text.
        callme.done(null, m == null ? IWeather.ERR : m);
    }

    @Override
    public void onResponse(Call<CurrentWeather> call, Response<CurrentWeather> response) {
        CurrentWeather pojo = null;
        String msg = "";
        // On success msg stays empty. On an HTTP error pojo stays null and msg holds the raw error
        // body, or ERR if the body is missing or unreadable.
        if (response.isSuccessful()){
            pojo = response.body();
        } else {
            try {
                ResponseBody errorBody = response.errorBody();
                msg = errorBody != null ? errorBody.string() : IWeather.ERR;
            } catch (Exception e) {
                msg = IWeather.ERR;
            }
        }
        callme.done(pojo, msg);
    }

}
