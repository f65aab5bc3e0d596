// Plain stand-in for the Mapbox Maps SDK v10 (not served): HillshadeLayer, shades a raster DEM source; holds its properties.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.expressions.generated.Expression;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.properties.generated.*;

import java.util.List;

public class HillshadeLayer extends Layer {
    public HillshadeLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    @Override
    public HillshadeLayer visibility(Visibility visibility) {
        super.visibility(visibility);
        return this;
    }

    @Override
    public HillshadeLayer minZoom(double minZoom) {
        super.minZoom(minZoom);
        return this;
    }

    @Override
    public HillshadeLayer maxZoom(double maxZoom) {
        super.maxZoom(maxZoom);
        return this;
    }

    @Override
    public String getType() {
        return "hillshade";
    }

    public HillshadeLayer sourceLayer(String sourceLayer) {
        setProperty("source-layer", sourceLayer);
        return this;
    }

    public HillshadeLayer filter(Expression filter) {
        setProperty("filter", filter);
        return this;
    }

    /**
     * The int is stored unchanged in this stub, while the SDK converts a colour int into an rgba
     * expression.
     */
    public HillshadeLayer hillshadeHighlightColor(int hillshadeHighlightColor) {
        setProperty("hillshade-highlight-color", hillshadeHighlightColor);
        return this;
    }

    public HillshadeLayer hillshadeHighlightColor(String hillshadeHighlightColor) {
        setProperty("hillshade-highlight-color", hillshadeHighlightColor);
        return this;
    }

    public HillshadeLayer hillshadeHighlightColor(Expression hillshadeHighlightColor) {
        setProperty("hillshade-highlight-color", hillshadeHighlightColor);
        return this;
    }

    /**
     * Returns whatever object was stored, possibly an Integer or an Expression; the SDK getter
     * gives the colour as a string, or null.
     */
    public Object getHillshadeHighlightColor() {
        return getProperty("hillshade-highlight-color");
    }

    public HillshadeLayer hillshadeShadowColor(int hillshadeShadowColor) {
        setProperty("hillshade-shadow-color", hillshadeShadowColor);
        return this;
    }

    public HillshadeLayer hillshadeShadowColor(String hillshadeShadowColor) {
        setProperty("hillshade-shadow-color", hillshadeShadowColor);
        return this;
    }

    public HillshadeLayer hillshadeShadowColor(Expression hillshadeShadowColor) {
        setProperty("hillshade-shadow-color", hillshadeShadowColor);
        return this;
    }

    public Object getHillshadeShadowColor() {
        return getProperty("hillshade-shadow-color");
    }

    public HillshadeLayer hillshadeAccentColor(int hillshadeAccentColor) {
        setProperty("hillshade-accent-color", hillshadeAccentColor);
        return this;
    }

    public HillshadeLayer hillshadeAccentColor(String hillshadeAccentColor) {
        setProperty("hillshade-accent-color", hillshadeAccentColor);
        return this;
    }

    public HillshadeLayer hillshadeAccentColor(Expression hillshadeAccentColor) {
        setProperty("hillshade-accent-color", hillshadeAccentColor);
        return this;
    }

    public Object getHillshadeAccentColor() {
        return getProperty("hillshade-accent-color");
    }

    public HillshadeLayer hillshadeExaggeration(double hillshadeExaggeration) {
        setProperty("hillshade-exaggeration", hillshadeExaggeration);
        return this;
    }

    public HillshadeLayer hillshadeExaggeration(Expression hillshadeExaggeration) {
        setProperty("hillshade-exaggeration", hillshadeExaggeration);
        return this;
    }

    public Object getHillshadeExaggeration() {
        return getProperty("hillshade-exaggeration");
    }

    public HillshadeLayer hillshadeIlluminationDirection(double hillshadeIlluminationDirection) {
        setProperty("hillshade-illumination-direction", hillshadeIlluminationDirection);
        return this;
    }

    public HillshadeLayer hillshadeIlluminationDirection(Expression hillshadeIlluminationDirection) {
        setProperty("hillshade-illumination-direction", hillshadeIlluminationDirection);
        return this;
    }

    public Object getHillshadeIlluminationDirection() {
        return getProperty("hillshade-illumination-direction");
    }
}
