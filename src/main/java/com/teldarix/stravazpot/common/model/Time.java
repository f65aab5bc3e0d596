package com.teldarix.stravazpot.common.model;

/**
 * A duration, or a moment as seconds since 1970, in whole seconds.
 */
public class Time {
    public final int seconds;

    public Time(int seconds) {
        this.seconds = seconds;
    }

    public static Time seconds(int seconds) {
        return new Time(seconds);
    }

    public int getSeconds() {
        return seconds;
    }

    @Override
    public String toString() {
        return String.valueOf(seconds);
    }
}
