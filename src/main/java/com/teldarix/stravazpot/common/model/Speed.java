package com.teldarix.stravazpot.common.model;

/**
 * A speed in metres per second.
 */
public class Speed {
    public final float metersPerSecond;

    public Speed(float metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    public float getMetersPerSecond() {
        return metersPerSecond;
    }
}
