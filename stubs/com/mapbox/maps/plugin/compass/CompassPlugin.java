// Plain stand-in for the Mapbox Maps SDK v10 (not served): CompassPlugin, the compass shown on the map.
package com.mapbox.maps.plugin.compass;

import com.mapbox.maps.plugin.compass.generated.CompassSettingsInterface;

public interface CompassPlugin extends CompassSettingsInterface {
    void setVisibility(boolean visible);

    boolean isCompassVisible();
}
