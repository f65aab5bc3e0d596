/*
 * Holds one route as Gson fills it from the service's JSON, each field from the key in its
 * SerializedName. The getters simply return the fields. Keys missing from the JSON leave the long
 * fields at 0 and the object fields null.
 */
package com.teldarix.stravazpot.route.model;

import com.google.gson.annotations.SerializedName;
import com.teldarix.stravazpot.common.model.Distance;
import com.teldarix.stravazpot.common.model.PolylineMap;

/**
 * A planned route.
 */
public class Route {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("timestamp")
    public long timestamp;
    /**
     * Gson matches the numeric codes to RouteType's SerializedName values. A code with no matching
     * constant leaves this field null.
     */
    @SerializedName("type")
    public RouteType type;
    /**
     * Decoded the same way as type. A code outside 1 to 5 gives null, not an exception.
     */
    @SerializedName("sub_type")
    public RouteSubType subtype;
    @SerializedName("distance")
    public Distance distance;
    @SerializedName("elevation_gain")
    public Distance elevationGain;
    /**
     * A plain long, unlike the Distance wrappers. Callers read it as seconds.
     */
    @SerializedName("estimated_moving_time")
    public long estimatedMovingTime;
    /**
     * Null when the response has no map object. Its polyline strings may themselves be null.
     */
    @SerializedName("map")
    public PolylineMap map;

    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** Creation time, seconds since 1970. */
    public long getTimestamp() {
        return timestamp;
    }

    public RouteType getType() {
        return type;
    }

    public RouteSubType getSubtype() {
        return subtype;
    }

    public Distance getDistance() {
        return distance;
    }

    public Distance getElevationGain() {
        return elevationGain;
    }

    /** Seconds. */
    public long getEstimatedMovingTime() {
        return estimatedMovingTime;
    }

    public PolylineMap getMap() {
        return map;
    }
}
