package com.teldarix.stravazpot.common.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teldarix.stravazpot.authenticaton.model.Token;
import com.teldarix.stravazpot.common.gson.ModelAdapters;
import com.teldarix.stravazpot.common.model.Coordinates;
import com.teldarix.stravazpot.common.model.Distance;
import com.teldarix.stravazpot.common.model.Percentage;
import com.teldarix.stravazpot.common.model.Speed;
import com.teldarix.stravazpot.common.model.Time;

import java.util.Date;

/**
 * Where the service is. The root address is a setting: {@link #setRootUrl(String)} or the system
 * property "stravazpot.root_url" (tests point it at a local server); the API lives under
 * "api/v3/" and the login under "oauth/".
 */
public final class StravaServer {
    public static final String DEFAULT_ROOT_URL = "https://www.strava.com/";
    private static String rootUrl;

    private StravaServer() {
    }

    public static synchronized void setRootUrl(String url) {
        rootUrl = url == null ? null : (url.endsWith("/") ? url : url + "/");
    }

    public static synchronized String getRootUrl() {
        if (rootUrl != null)
            return rootUrl;
        String property = System.getProperty("stravazpot.root_url");
        if (property != null && !property.isEmpty())
            return property.endsWith("/") ? property : property + "/";
        return DEFAULT_ROOT_URL;
    }

    public static String getApiUrl() {
        return getRootUrl() + "api/v3/";
    }

    /**
     * Gson that reads the service's JSON: snake_case names, ISO dates, and the unit types.
     */
    public static Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, ModelAdapters.DATE)
                .registerTypeAdapter(Distance.class, ModelAdapters.DISTANCE)
                .registerTypeAdapter(Time.class, ModelAdapters.TIME)
                .registerTypeAdapter(Speed.class, ModelAdapters.SPEED)
                .registerTypeAdapter(Percentage.class, ModelAdapters.PERCENTAGE)
                .registerTypeAdapter(Coordinates.class, ModelAdapters.COORDINATES)
                .registerTypeAdapter(Token.class, ModelAdapters.TOKEN)
                .create();
    }
}
