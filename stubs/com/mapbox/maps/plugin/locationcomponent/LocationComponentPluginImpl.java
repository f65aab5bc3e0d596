// Plain stand-in for the Mapbox Maps SDK v10 (not served): the location component. It registers itself as the
// consumer of the given provider and passes each new position on to the indicator listeners.
package com.mapbox.maps.plugin.locationcomponent;

import android.animation.ValueAnimator;
import android.graphics.Color;

import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.LocationPuck;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class LocationComponentPluginImpl implements LocationComponentPlugin, LocationConsumer {
    private final List<OnIndicatorPositionChangedListener> indicatorListeners = new CopyOnWriteArrayList<>();
    private boolean enabled;
    private boolean pulsingEnabled;
    private int pulsingColor = Color.parseColor("#4A90E2");
    private LocationPuck puck;
    private LocationProvider provider;
    private Point lastPosition;
    private double lastBearing;

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean getPulsingEnabled() {
        return pulsingEnabled;
    }

    @Override
    public void setPulsingEnabled(boolean enabled) {
        pulsingEnabled = enabled;
    }

    @Override
    public int getPulsingColor() {
        return pulsingColor;
    }

    @Override
    public void setPulsingColor(int color) {
        pulsingColor = color;
    }

    @Override
    public LocationPuck getLocationPuck() {
        return puck;
    }

    @Override
    public void setLocationPuck(LocationPuck puck) {
        this.puck = puck;
    }

    @Override
    public void setLocationProvider(LocationProvider provider) {
        if (this.provider != null) this.provider.unRegisterLocationConsumer(this);
        this.provider = provider;
        if (provider != null) provider.registerLocationConsumer(this);
    }

    @Override
    public LocationProvider getLocationProvider() {
        return provider;
    }

    @Override
    public void addOnIndicatorPositionChangedListener(OnIndicatorPositionChangedListener listener) {
        indicatorListeners.add(listener);
    }

    @Override
    public void removeOnIndicatorPositionChangedListener(OnIndicatorPositionChangedListener listener) {
        indicatorListeners.remove(listener);
    }

    public Point getLastPosition() {
        return lastPosition;
    }

    public double getLastBearing() {
        return lastBearing;
    }

    /** The last of the given positions becomes the indicator position while the component is enabled. */
    @Override
    public void onLocationUpdated(Point[] location, Function1<ValueAnimator, Unit> options) {
        if (location == null || location.length == 0) return;
        // The animator options are ignored and nothing is animated: only the last point is kept
        // and reported once, while the SDK animates the puck through the points and reports
        // positions along the way.
        lastPosition = location[location.length - 1];
        if (!enabled) return;
        for (OnIndicatorPositionChangedListener l : indicatorListeners) l.onIndicatorPositionChanged(lastPosition);
    }

    @Override
    public void onBearingUpdated(double[] bearing, Function1<ValueAnimator, Unit> options) {
        if (bearing != null && bearing.length > 0) lastBearing = bearing[bearing.length - 1];
    }

    /**
     * Ignored in this stub, so default animator settings have no effect; the SDK applies them to
     * later puck animations.
     */
    @Override
    public void onPuckLocationAnimatorDefaultOptionsUpdated(Function1<ValueAnimator, Unit> options) {
    }

    @Override
    public void onPuckBearingAnimatorDefaultOptionsUpdated(Function1<ValueAnimator, Unit> options) {
    }
}
