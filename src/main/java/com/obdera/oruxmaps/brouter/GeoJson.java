/*
 * Gson model for the top-level object of a route response: a "type" string and an array of
 * features. Fields bind to JSON keys by @SerializedName; the accessors only read or replace
 * references, and features stays null when the key is absent.
 */
package com.obdera.oruxmaps.brouter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeoJson {

    @SerializedName("features")
    @Expose
    private Feature[] features = null;
    @SerializedName("type")
    @Expose
    private String type;

    public Feature[] getFeatures() {
        return features;
    }

    public void setFeatures(Feature[] features) {
        this.features = features;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
