package com.teldarix.stravazpot.stream.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One series of samples: numbers (as Double), or [lat, lng] lists for LATLNG.
 */
public class Stream {
    public transient StreamType type;
    @SerializedName("data")
    public List<Object> data;
    @SerializedName("series_type")
    public String seriesType;
    @SerializedName("original_size")
    public int originalSize;

    public StreamType getType() {
        return type;
    }

    public List<Object> getData() {
        return data;
    }
}
