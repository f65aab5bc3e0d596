/*
 * One sport's totals as Gson reads them; the numeric JSON values become Distance and Time through
 * the adapters StravaServer.gson registers, so this class needs no conversion code of its own.
 */
package com.teldarix.stravazpot.athlete.model;

import com.google.gson.annotations.SerializedName;
import com.teldarix.stravazpot.common.model.Distance;
import com.teldarix.stravazpot.common.model.Time;

/**
 * Totals of one sport: number of activities, distance, times and climbing.
 */
public class Totals {
    /**
     * A primitive int, so a missing count key reads as 0 rather than null.
     */
    @SerializedName("count")
    public int count;
    @SerializedName("distance")
    public Distance distance;
    @SerializedName("moving_time")
    public Time movingTime;
    @SerializedName("elapsed_time")
    public Time elapsedTime;
    @SerializedName("elevation_gain")
    public Distance elevationGain;

    public int getCount() {
        return count;
    }

    public Distance getDistance() {
        return distance;
    }

    public Time getMovingTime() {
        return movingTime;
    }

    public Time getElapsedTime() {
        return elapsedTime;
    }

    public Distance getElevationGain() {
        return elevationGain;
    }
}
