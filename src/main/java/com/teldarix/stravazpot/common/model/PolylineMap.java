package com.teldarix.stravazpot.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * The map of an activity, route or segment: its path as encoded polylines (full and summary).
 */
public class PolylineMap {
    @SerializedName("id")
    public String id;
    @SerializedName("polyline")
    public String polyline;
    @SerializedName("summary_polyline")
    public String summaryPolyline;

    public String getID() {
        return id;
    }

    public String getPolyline() {
        return polyline;
    }

    public String getSummaryPolyline() {
        return summaryPolyline;
    }
}
