// Plain stand-in for the Mapbox gestures library (not served): MoveGestureDetector, passed to move listeners.
package com.mapbox.android.gestures;

public class MoveGestureDetector {
    private final float lastDistanceX;
    private final float lastDistanceY;

    public MoveGestureDetector(float lastDistanceX, float lastDistanceY) {
        this.lastDistanceX = lastDistanceX;
        this.lastDistanceY = lastDistanceY;
    }

    public float getLastDistanceX() {
        return lastDistanceX;
    }

    public float getLastDistanceY() {
        return lastDistanceY;
    }
}
