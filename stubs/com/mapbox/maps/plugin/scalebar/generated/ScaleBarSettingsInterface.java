// Plain stand-in for the Mapbox Maps SDK v10 (not served): settings of the scale bar.
package com.mapbox.maps.plugin.scalebar.generated;

public interface ScaleBarSettingsInterface {
    boolean getEnabled();

    void setEnabled(boolean enabled);

    int getPosition();

    void setPosition(int gravity);

    float getMarginLeft();

    void setMarginLeft(float margin);

    float getMarginTop();

    void setMarginTop(float margin);

    boolean isMetricUnits();

    void setMetricUnits(boolean metric);
}
