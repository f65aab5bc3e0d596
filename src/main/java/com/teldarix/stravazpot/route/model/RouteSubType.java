package com.teldarix.stravazpot.route.model;

import com.google.gson.annotations.SerializedName;

/** Surface of a route (the service sends 1 to 5). */
public enum RouteSubType {
    @SerializedName("1") ROAD,
    @SerializedName("2") MOUNTAIN_BIKE,
    @SerializedName("3") CROSS,
    @SerializedName("4") TRAIL,
    @SerializedName("5") MIXED
}
