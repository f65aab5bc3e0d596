// Plain stand-in for the Mapbox Maps SDK v10 (not served): told when the camera moved.
package com.mapbox.maps.plugin.delegates.listeners;

public interface OnCameraChangeListener {
    void onCameraChanged(Object eventData);
}
