/*
 * Gson fills these fields from a current-conditions reply by their SerializedName keys. toString
 * builds multi-line text from the place name, the first weather description, and the conditions,
 * rain and snow parts, and it skips any part that is absent.
 */
package com.obdera.oruxmaps.weather.pojos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the "weather" call: the conditions now at a place. toString gives the text that is
 * attached to a waypoint.
 */
public class CurrentWeather {
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("dt")
    @Expose
    private long dt;
    @SerializedName("main")
    @Expose
    private Conditions main;
    /**
     * Starts empty, so a reply without a weather key leaves an empty list and toString's isEmpty
     * check still works.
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

    public String getName() {
        return name;
    }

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

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (name != null && !name.isEmpty()) sb.append(name).append('\n');
        // Only the first entry's description is used, even when the reply lists several.
        if (!weather.isEmpty() && weather.get(0).getDescription() != null) {
            sb.append(weather.get(0).getDescription()).append('\n');
        }
        // These three parts are appended as their own toString renders them; no separator or
        // newline is added here.
        if (main != null) sb.append(main);
        if (rain != null) sb.append(rain);
        if (snow != null) sb.append(snow);
        return sb.toString();
    }
}
