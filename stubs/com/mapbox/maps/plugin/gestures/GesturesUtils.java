// Plain stand-in for the Mapbox Maps SDK v10 (not served): the gestures plugin of a MapView.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.Plugin;

public final class GesturesUtils {
    private GesturesUtils() {
    }

    public static GesturesPlugin getGestures(MapView mapView) {
        return (GesturesPlugin) mapView.getPlugin(Plugin.MAPBOX_GESTURES_PLUGIN_ID);
    }

    public static void addOnMapClickListener(MapView mapView, OnMapClickListener listener) {
        getGestures(mapView).addOnMapClickListener(listener);
    }

    public static void removeOnMapClickListener(MapView mapView, OnMapClickListener listener) {
        getGestures(mapView).removeOnMapClickListener(listener);
    }
}
