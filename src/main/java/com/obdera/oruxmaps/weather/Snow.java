/*
 * Holds the value Gson reads from the JSON key "3h"; the value stays 0.0 when the key is absent,
 * and withTresHoras returns the same instance so setter calls can be chained.
 */
package com.obdera.oruxmaps.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Snow {

    @SerializedName("3h")
    @Expose
    private double tresHoras;

    public Snow(){}

    public double getTresHoras() {
        return tresHoras;
    }

    public void setTresHoras(double tresHoras) {
        this.tresHoras = tresHoras;
    }

    public Snow withTresHoras(double tresHoras) {
        this.tresHoras = tresHoras;
        return this;
    }

    public Snow(double tresHoras) {
        this.tresHoras = tresHoras;
    }

}
