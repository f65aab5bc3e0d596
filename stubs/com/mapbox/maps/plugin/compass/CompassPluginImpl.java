// Plain stand-in for the Mapbox Maps SDK v10 (not served): the compass plugin; keeps its settings (draws nothing).
package com.mapbox.maps.plugin.compass;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class CompassPluginImpl implements CompassPlugin {
    private boolean enabled = true;
    private boolean visible = true;
    private int position = Gravity.TOP | Gravity.END;
    private float marginLeft = 4f;
    private float marginTop = 4f;
    private float marginRight = 4f;
    private float marginBottom = 4f;
    private Drawable image;
    /**
     * No bearing is tracked in this stub, so facing north never fades the compass, whereas the SDK
     * fades it out while this flag is true.
     */
    private boolean fadeWhenFacingNorth = true;

    @Override
    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isCompassVisible() {
        return enabled && visible;
    }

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
    public float getMarginRight() {
        return marginRight;
    }

    @Override
    public void setMarginRight(float margin) {
        marginRight = margin;
    }

    @Override
    public float getMarginBottom() {
        return marginBottom;
    }

    @Override
    public void setMarginBottom(float margin) {
        marginBottom = margin;
    }

    @Override
    public Drawable getImage() {
        return image;
    }

    @Override
    public void setImage(Drawable image) {
        this.image = image;
    }

    @Override
    public boolean getFadeWhenFacingNorth() {
        return fadeWhenFacingNorth;
    }

    @Override
    public void setFadeWhenFacingNorth(boolean fade) {
        fadeWhenFacingNorth = fade;
    }
}
