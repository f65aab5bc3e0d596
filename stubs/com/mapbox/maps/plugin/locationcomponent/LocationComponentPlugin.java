// Plain stand-in for the Mapbox Maps SDK v10 (not served): LocationComponentPlugin, shows the user's position.
package com.mapbox.maps.plugin.locationcomponent;

import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettingsInterface;

public interface LocationComponentPlugin extends LocationComponentSettingsInterface {
    void setLocationProvider(LocationProvider provider);

    LocationProvider getLocationProvider();

    void addOnIndicatorPositionChangedListener(OnIndicatorPositionChangedListener listener);

    void removeOnIndicatorPositionChangedListener(OnIndicatorPositionChangedListener listener);
}
