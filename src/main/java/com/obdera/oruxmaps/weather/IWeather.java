package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public interface IWeather {
    String BASE_URL = "https://api.openweathermap.org/data/2.5/";
    String K = "YOUR_OPENWEATHERMAP_API_KEY";
    /**
     * Resolved once when the interface is first loaded, so Aplicacion.instance must already exist.
     */
    String ERR = Aplicacion.instance.getString(R.string.err_no_loc);

    /**
     * Server root, read at each request: the system property "weather.root_url" points it elsewhere
     * (tests use a local server), otherwise BASE_URL.
     */
    static String rootUrl() {
        return System.getProperty("weather.root_url", BASE_URL);
    }
}
