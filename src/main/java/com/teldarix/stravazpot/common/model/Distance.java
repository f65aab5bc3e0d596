/*
 * Holds a length in metres as an immutable float, read through its getter.
 */
package com.teldarix.stravazpot.common.model;

/**
 * A length in metres.
 */
public class Distance {
    public final float meters;

    public Distance(float meters) {
        this.meters = meters;
    }

    public float getMeters() {
        return meters;
    }
}
