// Plain stand-in for the Mapbox Maps SDK v10 (not served): the scale bar plugin; keeps its settings (draws nothing).
package com.mapbox.maps.plugin.scalebar;

import android.view.Gravity;

public class ScaleBarPluginImpl implements ScaleBarPlugin {
    private boolean enabled = true;
    private int position = Gravity.TOP | Gravity.START;
    private float marginLeft = 4f;
    private float marginTop = 4f;
    /**
     * Metric units are a fixed default here, while the SDK picks them from the device locale.
     */
    private boolean metricUnits = true;

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int gravity) {
        position = gravity;
    }

    @Override
    public float getMarginLeft() {
        return marginLeft;
    }

    @Override
    public void setMarginLeft(float margin) {
        marginLeft = margin;
    }

    @Override
    public float getMarginTop() {
        return marginTop;
    }

    @Override
    public void setMarginTop(float margin) {
        marginTop = margin;
    }

    @Override
    public boolean isMetricUnits() {
        return metricUnits;
    }

    @Override
    public void setMetricUnits(boolean metric) {
        metricUnits = metric;
    }
}
