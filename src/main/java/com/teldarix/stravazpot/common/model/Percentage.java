package com.teldarix.stravazpot.common.model;

/**
 * A percentage, as a number such as 4.5 for 4.5 %.
 */
public class Percentage {
    public final float value;

    public Percentage(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
