package com.obdera.oruxmaps.weather;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public interface IWeather {
    /**
     * Server root; the system property "weather.root_url" points it elsewhere (tests use a local
     * server).
     */
    String BASE_URL = System.getProperty("weather.root_url", "https://api.openweathermap.org/data/2.5/");
    String K = "YOUR_OPENWEATHERMAP_API_KEY";
    /**
     * Resolved once when the interface is first loaded, so Aplicacion.instance must already exist.
     */
    String ERR = Aplicacion.instance.getString(R.string.err_no_loc);
}
