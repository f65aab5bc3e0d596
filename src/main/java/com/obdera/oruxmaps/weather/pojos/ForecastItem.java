/*
 * Gson target for one entry of a forecast reply's list: each field is filled by its key, and the
 * getters only read it back.
 */
package com.obdera.oruxmaps.weather.pojos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One step (3 hours) of a forecast; dt is the step's time in seconds since the epoch.
 */
public class ForecastItem {
    @SerializedName("dt")
    @Expose
    private long dt;
    @SerializedName("main")
    @Expose
    private Conditions main;
    /**
     * Starts empty, so a step without a weather key yields an empty list rather than null.
     */
    @SerializedName("weather")
    @Expose
    private List<WeatherState> weather = new ArrayList<>();
    @SerializedName("wind")
    @Expose
    private Wind wind;
    @SerializedName("rain")
    @Expose
    private Rain rain;
    @SerializedName("snow")
    @Expose
    private Snow snow;
    /**
     * A primitive, so it stays 0 when the key is absent; a missing value reads the same as 0.
     */
    @SerializedName("pop")
    @Expose
    private double pop;
    /**
     * Kept as the raw string from the reply; nothing here parses it.
     */
    @SerializedName("dt_txt")
    @Expose
    private String dtTxt;

    public long getDt() {
        return dt;
    }

    public Conditions getMain() {
        return main;
    }

    public List<WeatherState> getWeather() {
        return weather;
    }

    public Wind getWind() {
        return wind;
    }

    public Rain getRain() {
        return rain;
    }

    public Snow getSnow() {
        return snow;
    }

    public double getPop() {
        return pop;
    }

    public String getDtTxt() {
        return dtTxt;
    }
}
