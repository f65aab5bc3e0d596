/*
 * Gson target for an activity object: each public field is filled from its SerializedName key, and
 * the getters return it unchanged. Because the fields are public, callers can also read or
 * overwrite them directly, and a getter then returns whatever was stored last. Distances, times
 * and speeds are held in their own wrapper types rather than as raw numbers.
 */
package com.teldarix.stravazpot.activity.model;

import com.google.gson.annotations.SerializedName;
import com.teldarix.stravazpot.common.model.Coordinates;
import com.teldarix.stravazpot.common.model.Distance;
import com.teldarix.stravazpot.common.model.PolylineMap;
import com.teldarix.stravazpot.common.model.Speed;
import com.teldarix.stravazpot.common.model.Time;

import java.util.Date;

/**
 * A recorded activity and its summary figures.
 */
public class Activity {
    @SerializedName("id")
    public long id;
    /**
     * A primitive, so it is 0 when the reply has no upload_id.
     */
    @SerializedName("upload_id")
    public long uploadID;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("type")
    public String type;
    /**
     * Gson maps this by the enum constants' SerializedName values. A name that no constant carries
     * yields null here, not the WORKOUT fallback that fromRawValue applies.
     */
    @SerializedName("sport_type")
    public ActivitySportType sportType;
    @SerializedName("distance")
    public Distance distance;
    @SerializedName("moving_time")
    public Time movingTime;
    @SerializedName("elapsed_time")
    public Time elapsedTime;
    @SerializedName("total_elevation_gain")
    public Distance totalElevationGain;
    @SerializedName("elev_high")
    public Distance elevationHigh;
    @SerializedName("elev_low")
    public Distance elevationLow;
    @SerializedName("start_date")
    public Date startDate;
    @SerializedName("start_date_local")
    public Date startDateLocal;
    /**
     * The start_latlng value is held as a Coordinates object instead of a raw pair.
     */
    @SerializedName("start_latlng")
    public Coordinates startCoordinates;
    @SerializedName("map")
    public PolylineMap map;
    @SerializedName("average_speed")
    public Speed averageSpeed;
    @SerializedName("max_speed")
    public Speed maxSpeed;
    /**
     * Primitive floats stay 0 when the key is absent, so 0 can't be told apart from a missing
     * heart rate or calorie figure.
     */
    @SerializedName("average_heartrate")
    public float averageHeartRate;
    @SerializedName("calories")
    public float calories;

    /**
     * Returns the same value as the public id field.
     */
    public long getID() {
        return id;
    }

    public long getUploadID() {
        return uploadID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The older, coarser kind of activity ("Ride", "Run" ...). */
    public String getType() {
        return type;
    }

    public ActivitySportType getSportType() {
        return sportType;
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

    public Distance getTotalElevationGain() {
        return totalElevationGain;
    }

    public Distance getElevationHigh() {
        return elevationHigh;
    }

    public Distance getElevationLow() {
        return elevationLow;
    }

    public Date getStartDate() {
        return startDate;
    }

    /** Start in the activity's local time, written as if it were UTC. */
    public Date getStartDateLocal() {
        return startDateLocal;
    }

    public Coordinates getStartCoordinates() {
        return startCoordinates;
    }

    public PolylineMap getMap() {
        return map;
    }

    public Speed getAverageSpeed() {
        return averageSpeed;
    }

    public Speed getMaxSpeed() {
        return maxSpeed;
    }

    public float getAverageHeartRate() {
        return averageHeartRate;
    }

    public float getCalories() {
        return calories;
    }
}
