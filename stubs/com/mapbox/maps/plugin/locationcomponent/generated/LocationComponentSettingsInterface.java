// Plain stand-in for the Mapbox Maps SDK v10 (not served): settings of the location component.
package com.mapbox.maps.plugin.locationcomponent.generated;

import com.mapbox.maps.plugin.LocationPuck;

public interface LocationComponentSettingsInterface {
    boolean getEnabled();

    void setEnabled(boolean enabled);

    boolean getPulsingEnabled();

    void setPulsingEnabled(boolean enabled);

    int getPulsingColor();

    void setPulsingColor(int color);

    LocationPuck getLocationPuck();

    void setLocationPuck(LocationPuck puck);
}
