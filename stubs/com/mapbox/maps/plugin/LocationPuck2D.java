// Plain stand-in for the Mapbox Maps SDK v10 (not served): LocationPuck2D, a flat position marker from images.
package com.mapbox.maps.plugin;

import android.graphics.drawable.Drawable;

public class LocationPuck2D extends LocationPuck {
    private final Drawable topImage;
    private final Drawable bearingImage;
    private final Drawable shadowImage;

    public LocationPuck2D(Drawable topImage, Drawable bearingImage, Drawable shadowImage) {
        this.topImage = topImage;
        this.bearingImage = bearingImage;
        this.shadowImage = shadowImage;
    }

    public Drawable getTopImage() {
        return topImage;
    }

    public Drawable getBearingImage() {
        return bearingImage;
    }

    public Drawable getShadowImage() {
        return shadowImage;
    }
}
