// Plain stand-in for the Mapbox Maps SDK v10 (not served): RenderedQueryGeometry, where to look for features.
package com.mapbox.maps;

import java.util.List;

public class RenderedQueryGeometry {
    private final Object geometry;

    public RenderedQueryGeometry(ScreenCoordinate point) {
        geometry = point;
    }

    public RenderedQueryGeometry(List<ScreenCoordinate> shape) {
        geometry = shape;
    }

    public boolean isScreenCoordinate() {
        return geometry instanceof ScreenCoordinate;
    }

    public ScreenCoordinate getScreenCoordinate() {
        return (ScreenCoordinate) geometry;
    }
}
