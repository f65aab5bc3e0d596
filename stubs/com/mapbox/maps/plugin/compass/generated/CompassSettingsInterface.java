// Plain stand-in for the Mapbox Maps SDK v10 (not served): settings of the compass.
package com.mapbox.maps.plugin.compass.generated;

import android.graphics.drawable.Drawable;

public interface CompassSettingsInterface {
    boolean getEnabled();

    void setEnabled(boolean enabled);

    int getPosition();

    void setPosition(int gravity);

    float getMarginLeft();

    void setMarginLeft(float margin);

    float getMarginTop();

    void setMarginTop(float margin);

    float getMarginRight();

    void setMarginRight(float margin);

    float getMarginBottom();

    void setMarginBottom(float margin);

    Drawable getImage();

    void setImage(Drawable image);

    boolean getFadeWhenFacingNorth();

    void setFadeWhenFacingNorth(boolean fade);
}
