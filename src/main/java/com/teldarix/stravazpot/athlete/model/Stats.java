/*
 * Gson fills the three per-sport Totals from the all_*_totals keys; a key missing from the JSON
 * leaves its field null, so any getter may return null.
 */
package com.teldarix.stravazpot.athlete.model;

import com.google.gson.annotations.SerializedName;

/**
 * An athlete's all-time totals per sport.
 */
public class Stats {
    @SerializedName("all_ride_totals")
    public Totals allRideTotals;
    @SerializedName("all_run_totals")
    public Totals allRunTotals;
    @SerializedName("all_swim_totals")
    public Totals allSwimTotals;

    public Totals getAllRideTotals() {
        return allRideTotals;
    }

    public Totals getAllRunTotals() {
        return allRunTotals;
    }

    public Totals getAllSwimTotals() {
        return allSwimTotals;
    }
}
