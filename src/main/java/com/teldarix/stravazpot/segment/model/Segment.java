/*
 * Holds one segment as Gson fills it from the service's JSON, each field from the key in its
 * SerializedName. The getters simply return the fields. Keys that are missing leave numbers at 0
 * and objects null.
 */
package com.teldarix.stravazpot.segment.model;

import com.google.gson.annotations.SerializedName;
import com.teldarix.stravazpot.common.model.Distance;
import com.teldarix.stravazpot.common.model.Percentage;
import com.teldarix.stravazpot.common.model.PolylineMap;

/**
 * A segment: a stretch of road or trail that efforts are timed on.
 */
public class Segment {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    /**
     * Filled from the strings "Ride" or "Run". Any other value the service sends leaves this null.
     */
    @SerializedName("activity_type")
    public SegmentActivityType activityType;
    @SerializedName("distance")
    public Distance distance;
    /**
     * Grades use the Percentage scale, for example 4.5 means 4.5 %. Either may be null if the key
     * is absent.
     */
    @SerializedName("average_grade")
    public Percentage averageGrade;
    @SerializedName("maximum_grade")
    public Percentage maximumGrade;
    /**
     * The highest and lowest elevation are lengths in metres. Their difference is not necessarily
     * totalElevationGain, which is kept separately.
     */
    @SerializedName("elevation_high")
    public Distance elevationHigh;
    @SerializedName("elevation_low")
    public Distance elevationLow;
    @SerializedName("total_elevation_gain")
    public Distance totalElevationGain;
    /**
     * Stays 0 when the key is absent, which reads the same as an uncategorised climb.
     */
    @SerializedName("climb_category")
    public int climbCategory;
    /**
     * A primitive int, so a missing count reads as 0.
     */
    @SerializedName("star_count")
    public int starCount;
    /**
     * Null when the response carries no map.
     */
    @SerializedName("map")
    public PolylineMap map;

    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SegmentActivityType getActivityType() {
        return activityType;
    }

    public Distance getDistance() {
        return distance;
    }

    public Percentage getAverageGrade() {
        return averageGrade;
    }

    public Percentage getMaximumGrade() {
        return maximumGrade;
    }

    public Distance getElevationHigh() {
        return elevationHigh;
    }

    public Distance getElevationLow() {
        return elevationLow;
    }

    public Distance getTotalElevationGain() {
        return totalElevationGain;
    }

    /** 0 (none) to 5 (hardest). */
    public int getClimbCategory() {
        return climbCategory;
    }

    public int getStarCount() {
        return starCount;
    }

    public PolylineMap getMap() {
        return map;
    }
}
