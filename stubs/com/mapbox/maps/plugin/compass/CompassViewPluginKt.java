// Plain stand-in for the Mapbox Maps SDK v10 (not served): the compass plugin of a MapView.
package com.mapbox.maps.plugin.compass;

import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.Plugin;

public final class CompassViewPluginKt {
    private CompassViewPluginKt() {
    }

    public static CompassPlugin getCompass(MapView mapView) {
        return (CompassPlugin) mapView.getPlugin(Plugin.MAPBOX_COMPASS_PLUGIN_ID);
    }
}
