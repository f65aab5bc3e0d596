// Plain stand-in for the Mapbox Maps SDK v10 (not served): GesturesPlugin, gesture settings and listeners.
package com.mapbox.maps.plugin.gestures;

public interface GesturesPlugin {
    void addOnMapClickListener(OnMapClickListener listener);

    void removeOnMapClickListener(OnMapClickListener listener);

    void addOnMoveListener(OnMoveListener listener);

    void removeOnMoveListener(OnMoveListener listener);

    void addOnScaleListener(OnScaleListener listener);

    void removeOnScaleListener(OnScaleListener listener);

    boolean getScrollEnabled();

    void setScrollEnabled(boolean enabled);

    boolean getRotateEnabled();

    void setRotateEnabled(boolean enabled);

    boolean getPitchEnabled();

    void setPitchEnabled(boolean enabled);

    boolean getPinchToZoomEnabled();

    void setPinchToZoomEnabled(boolean enabled);

    boolean getDoubleTapToZoomInEnabled();

    void setDoubleTapToZoomInEnabled(boolean enabled);
}
