/*
 * Gson target for a forecast reply. list holds the ForecastItem steps and city holds the nested
 * City object with its name and country; both are read back through getters.
 */
package com.obdera.oruxmaps.weather.pojos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the "forecast" call: the forecast steps, oldest first, and the place's name.
 */
public class ForecastWeather {
    /**
     * Read as text.
     */
    @SerializedName("cod")
    @Expose
    private String cod;
    /**
     * Starts empty, so a reply without a list key gives no steps rather than null.
     */
    @SerializedName("list")
    @Expose
    private List<ForecastItem> list = new ArrayList<>();
    @SerializedName("city")
    @Expose
    private City city;

    /**
     * Static, so Gson can build it without an enclosing ForecastWeather instance.
     */
    public static class City {
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("country")
        @Expose
        private String country;

        public String getName() {
            return name;
        }

        public String getCountry() {
            return country;
        }
    }

    public String getCod() {
        return cod;
    }

    public List<ForecastItem> getList() {
        return list;
    }

    public City getCity() {
        return city;
    }
}
