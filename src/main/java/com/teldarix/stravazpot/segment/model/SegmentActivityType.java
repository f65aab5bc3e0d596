package com.teldarix.stravazpot.segment.model;

import com.google.gson.annotations.SerializedName;

/** Sport a segment is for. */
public enum SegmentActivityType {
    @SerializedName("Ride") RIDE,
    @SerializedName("Run") RUN
}
