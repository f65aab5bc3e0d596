// Plain stand-in for the Mapbox Maps SDK v10 (not served): BackgroundLayer, a plain colour under every other layer; holds its properties.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.expressions.generated.Expression;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.properties.generated.*;

import java.util.List;

public class BackgroundLayer extends Layer {
    public BackgroundLayer(String layerId) {
        super(layerId, null);
    }

    @Override
    public BackgroundLayer visibility(Visibility visibility) {
        super.visibility(visibility);
        return this;
    }

    @Override
    public BackgroundLayer minZoom(double minZoom) {
        super.minZoom(minZoom);
        return this;
    }

    @Override
    public BackgroundLayer maxZoom(double maxZoom) {
        super.maxZoom(maxZoom);
        return this;
    }

    @Override
    public String getType() {
        return "background";
    }

    /**
     * This stub stores the int unchanged; the SDK turns a colour int into an rgba expression
     * before setting it.
     */
    public BackgroundLayer backgroundColor(int backgroundColor) {
        setProperty("background-color", backgroundColor);
        return this;
    }

    public BackgroundLayer backgroundColor(String backgroundColor) {
        setProperty("background-color", backgroundColor);
        return this;
    }

    public BackgroundLayer backgroundColor(Expression backgroundColor) {
        setProperty("background-color", backgroundColor);
        return this;
    }

    public Object getBackgroundColor() {
        return getProperty("background-color");
    }

    public BackgroundLayer backgroundOpacity(double backgroundOpacity) {
        setProperty("background-opacity", backgroundOpacity);
        return this;
    }

    public BackgroundLayer backgroundOpacity(Expression backgroundOpacity) {
        setProperty("background-opacity", backgroundOpacity);
        return this;
    }

    public Object getBackgroundOpacity() {
        return getProperty("background-opacity");
    }
}
