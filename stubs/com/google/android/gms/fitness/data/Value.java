// Host stand-in for Play services fitness (not served): the host has no Google Fit service. Value, one field value of a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    private final int format;
    private boolean set;
    private float floatValue;
    private int intValue;

    Value(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    public boolean isSet() {
        return set;
    }

    public void setFloat(float value) {
        floatValue = value;
        set = true;
    }

    public float asFloat() {
        return floatValue;
    }

    public void setInt(int value) {
        intValue = value;
        set = true;
    }

    public int asInt() {
        return intValue;
    }
}
