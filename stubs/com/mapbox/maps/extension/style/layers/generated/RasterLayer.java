// Plain stand-in for the Mapbox Maps SDK v10 (not served): RasterLayer, draws a raster source's tiles; holds its properties.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.expressions.generated.Expression;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.properties.generated.*;

import java.util.List;

public class RasterLayer extends Layer {
    public RasterLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    @Override
    public RasterLayer visibility(Visibility visibility) {
        super.visibility(visibility);
        return this;
    }

    @Override
    public RasterLayer minZoom(double minZoom) {
        super.minZoom(minZoom);
        return this;
    }

    @Override
    public RasterLayer maxZoom(double maxZoom) {
        super.maxZoom(maxZoom);
        return this;
    }

    @Override
    public String getType() {
        return "raster";
    }

    public RasterLayer sourceLayer(String sourceLayer) {
        setProperty("source-layer", sourceLayer);
        return this;
    }

    public RasterLayer filter(Expression filter) {
        setProperty("filter", filter);
        return this;
    }

    public RasterLayer rasterOpacity(double rasterOpacity) {
        setProperty("raster-opacity", rasterOpacity);
        return this;
    }

    public RasterLayer rasterOpacity(Expression rasterOpacity) {
        setProperty("raster-opacity", rasterOpacity);
        return this;
    }

    /**
     * Returns whatever object is held under this key, either a Double or an Expression. The SDK's
     * getter is typed instead, and the SDK has a separate getter for the expression form.
     */
    public Object getRasterOpacity() {
        return getProperty("raster-opacity");
    }

    public RasterLayer rasterFadeDuration(double rasterFadeDuration) {
        setProperty("raster-fade-duration", rasterFadeDuration);
        return this;
    }

    public RasterLayer rasterFadeDuration(Expression rasterFadeDuration) {
        setProperty("raster-fade-duration", rasterFadeDuration);
        return this;
    }

    public Object getRasterFadeDuration() {
        return getProperty("raster-fade-duration");
    }
}
