// Plain stand-in for the Mapbox Maps SDK v10 (not served): CoordinateBounds, a south-west/north-east box.
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public class CoordinateBounds {
    private final Point southwest;
    private final Point northeast;

    public CoordinateBounds(Point southwest, Point northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public Point getSouthwest() {
        return southwest;
    }

    public Point getNortheast() {
        return northeast;
    }

    public Point southwest() {
        return southwest;
    }

    public Point northeast() {
        return northeast;
    }

    public double south() {
        return southwest.latitude();
    }

    public double west() {
        return southwest.longitude();
    }

    public double north() {
        return northeast.latitude();
    }

    public double east() {
        return northeast.longitude();
    }

    public Point center() {
        return Point.fromLngLat((west() + east()) / 2.0, (south() + north()) / 2.0);
    }

    /**
     * This stub ignores wrappedCoordinates and compares raw ranges; the Mapbox SDK uses that flag
     * when deciding how longitudes wrap.
     */
    public boolean contains(Point point, boolean wrappedCoordinates) {
        return point.latitude() >= south() && point.latitude() <= north()
                && point.longitude() >= west() && point.longitude() <= east();
    }
}
