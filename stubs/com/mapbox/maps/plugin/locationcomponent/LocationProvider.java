// Plain stand-in for the Mapbox Maps SDK v10 (not served): feeds positions to the location component.
package com.mapbox.maps.plugin.locationcomponent;

public interface LocationProvider {
    void registerLocationConsumer(LocationConsumer locationConsumer);

    void unRegisterLocationConsumer(LocationConsumer locationConsumer);
}
