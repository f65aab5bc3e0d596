// Plain stand-in for the Mapbox gestures library (not served): StandardScaleGestureDetector, passed to scale listeners.
package com.mapbox.android.gestures;

public class StandardScaleGestureDetector {
    private final float scaleFactor;

    public StandardScaleGestureDetector(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }
}
