/*
 * Gson model for a geometry object: its "type" string and its "coordinates" as a two-level array
 * of doubles. coordinates stays null when the JSON has no such key, and the accessors return the
 * stored array itself.
 */
package com.obdera.oruxmaps.brouter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Geometry {

    @SerializedName("coordinates")
    @Expose
    private double[][] coordinates = null;
    @SerializedName("type")
    @Expose
    private String type;

    public double[][] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(double[][] coordinates) {
        this.coordinates = coordinates;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
