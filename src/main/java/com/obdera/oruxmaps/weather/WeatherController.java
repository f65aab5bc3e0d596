/*
 * Fetches a forecast for a coordinate pair through a Retrofit interface and hands it to a CallMe
 * callback, keeping the last successful result in static fields shared by all instances.
 * getForecast either answers from that cache on the main thread or stores the callback and
 * formatted coordinates and enqueues the call. onResponse or onFailure later reads those fields
 * back, refreshes the cache on success, and calls done with either the forecast and an empty
 * string or null and an error text.
 */
package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;
import com.obdera.oruxmapsIGN.R;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WeatherController implements Callback<ForecastWeather> {
    private static final String BASE_URL = IWeather.BASE_URL;
    private static final String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";
    /**
     * Cache shared by every instance, tagged with the formatted coordinates and fetch time it was
     * stored with.
     */
    private static ForecastWeather pojo = null;
    private static String pojoLat = null, pojoLon = null;
    private static long pojoTime;
    private String reqLat, reqLon;
    /**
     * Resolved once when the class loads, so Aplicacion.instance must already be set by then.
     */
    private static final String ERR = Aplicacion.instance.getString(R.string.err_no_loc);
    private CallMe callme;


    public interface CallMe {
        public void done(ForecastWeather pojo, String err);
    }

    public void getForecast(double lat, double lon, CallMe callme) {
        // Copied to a local because the lambda below needs an effectively final value. 1800000 ms
        // is 30 minutes from the fetch.
        ForecastWeather pojo = WeatherController.pojo;
        // Five decimals in US format, so 40.416775 becomes "40.41678" whatever the device locale;
        // positions that round alike hit the same cache entry.
        String sLat = String.format(Locale.US, "%.5f", lat);
        String sLon = String.format(Locale.US, "%.5f", lon);
        // reuse the cached forecast for the same location while it is less than 30 minutes old
        if(pojo != null && sLat.equals(pojoLat) && sLon.equals(pojoLon) && pojo.getList().size()>0 && System.currentTimeMillis() - pojoTime < 1800000) {
            Aplicacion.instance.runOnMainThread(() -> callme.done(pojo, ""));
            return;
        }
        // Kept on the instance because the async callbacks below need the listener and the
        // coordinates the request was made for.
        this.callme = callme;
        this.reqLat = sLat;
        this.reqLon = sLon;
        // The device language code, such as "en", is sent with the request.
        String lang = java.util.Locale.getDefault().getLanguage();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(IWeather.rootUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WeatherAPI api = retrofit.create(WeatherAPI.class);
        Call<ForecastWeather> call = api.getWeather(sLat, sLon, lang, API_KEY, "metric");
        call.enqueue(this);
    }

    @Override
    public void onFailure(Call<ForecastWeather> call, Throwable err) {
        // A throwable without a message falls back to the localized ERR text, so done never gets a
        // null error.
        String msg = err.getLocalizedMessage();
        this.callme.done(null, msg != null ? msg : ERR);
    }

    @Override
    public void onResponse(Call<ForecastWeather> call, Response<ForecastWeather> response) {
        String err = "";
        ForecastWeather pojo = null;
        // Only a successful response replaces the cache; a null body is stored too, but the cache
        // check in getForecast skips a null pojo.
        if (response.isSuccessful()) {
            pojo = response.body();
            WeatherController.pojo = pojo;
            pojoLat = reqLat;
            pojoLon = reqLon;
            pojoTime = System.currentTimeMillis();
        } else {
            try {
                // For an HTTP error the raw error body text becomes the message; reading it can
                // throw, which also falls back to ERR.
                err = response.errorBody() != null ? response.errorBody().string() : ERR;
            } catch (Exception e) {
                err = ERR;
            }
        }
        // On success err is "" and pojo is the body; on error pojo is null.
        this.callme.done(pojo, err);
    }
}
