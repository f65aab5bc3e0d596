// Plain stand-in for the Mapbox Maps SDK v10 (not served): the scale bar plugin of a MapView.
package com.mapbox.maps.plugin.scalebar;

import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.Plugin;

public final class ScaleBarUtils {
    private ScaleBarUtils() {
    }

    public static ScaleBarPlugin getScaleBar(MapView mapView) {
        return (ScaleBarPlugin) mapView.getPlugin(Plugin.MAPBOX_SCALEBAR_PLUGIN_ID);
    }
}
