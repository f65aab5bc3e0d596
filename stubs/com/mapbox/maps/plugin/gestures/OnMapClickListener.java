// Plain stand-in for the Mapbox Maps SDK v10 (not served): told about a tap on the map.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.geojson.Point;

public interface OnMapClickListener {
    boolean onMapClick(Point point);
}
