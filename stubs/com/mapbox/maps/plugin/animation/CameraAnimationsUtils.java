// Plain stand-in for the Mapbox Maps SDK v10 (not served): the camera animations plugin of a MapView.
package com.mapbox.maps.plugin.animation;

import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.Plugin;

public final class CameraAnimationsUtils {
    private CameraAnimationsUtils() {
    }

    public static CameraAnimationsPlugin getCamera(MapView mapView) {
        return (CameraAnimationsPlugin) mapView.getPlugin(Plugin.MAPBOX_CAMERA_PLUGIN_ID);
    }
}
