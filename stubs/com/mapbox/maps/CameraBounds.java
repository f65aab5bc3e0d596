// Plain stand-in for the Mapbox Maps SDK v10 (not served): CameraBounds, the limits the camera keeps to.
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public class CameraBounds {
    private final CoordinateBounds bounds;
    private final double maxZoom;
    private final double minZoom;
    private final double maxPitch;
    private final double minPitch;

    public CameraBounds(CoordinateBounds bounds, double maxZoom, double minZoom, double maxPitch, double minPitch) {
        this.bounds = bounds;
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
        this.maxPitch = maxPitch;
        this.minPitch = minPitch;
    }

    /** The whole world, zoom 0 to 22, pitch 0 to 85. */
    public static CameraBounds world() {
        return new CameraBounds(new CoordinateBounds(Point.fromLngLat(-180, -90), Point.fromLngLat(180, 90)), 22, 0, 85, 0);
    }

    public CoordinateBounds getBounds() {
        return bounds;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxPitch() {
        return maxPitch;
    }

    public double getMinPitch() {
        return minPitch;
    }
}
