// Plain stand-in for the Mapbox Maps SDK v10 (not served): told when the position marker moved.
package com.mapbox.maps.plugin.locationcomponent;

import com.mapbox.geojson.Point;

public interface OnIndicatorPositionChangedListener {
    void onIndicatorPositionChanged(Point point);
}
