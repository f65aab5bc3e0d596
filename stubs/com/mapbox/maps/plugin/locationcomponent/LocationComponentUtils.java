// Plain stand-in for the Mapbox Maps SDK v10 (not served): the location component of a MapView and its default puck.
package com.mapbox.maps.plugin.locationcomponent;

import android.content.Context;

import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.LocationPuck2D;
import com.mapbox.maps.plugin.Plugin;

public final class LocationComponentUtils {
    private LocationComponentUtils() {
    }

    public static LocationComponentPlugin getLocationComponent(MapView mapView) {
        return (LocationComponentPlugin) mapView.getPlugin(Plugin.MAPBOX_LOCATION_COMPONENT_PLUGIN_ID);
    }

    /** A flat puck without images (the stand-in draws no puck). */
    public static LocationPuck2D createDefault2DPuck(LocationComponentPlugin plugin, Context context, boolean withBearing) {
        return new LocationPuck2D(null, null, null);
    }
}
