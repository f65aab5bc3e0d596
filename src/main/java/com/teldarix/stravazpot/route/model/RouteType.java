package com.teldarix.stravazpot.route.model;

import com.google.gson.annotations.SerializedName;

/** Sport of a route (the service sends 1 or 2). */
public enum RouteType {
    @SerializedName("1") RIDE,
    @SerializedName("2") RUN
}
