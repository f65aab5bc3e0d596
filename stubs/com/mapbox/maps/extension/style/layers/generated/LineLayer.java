// Plain stand-in for the Mapbox Maps SDK v10 (not served): LineLayer, draws a source's lines; holds its properties.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.expressions.generated.Expression;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.properties.generated.*;

import java.util.List;

public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    @Override
    public LineLayer visibility(Visibility visibility) {
        super.visibility(visibility);
        return this;
    }

    @Override
    public LineLayer minZoom(double minZoom) {
        super.minZoom(minZoom);
        return this;
    }

    @Override
    public LineLayer maxZoom(double maxZoom) {
        super.maxZoom(maxZoom);
        return this;
    }

    @Override
    public String getType() {
        return "line";
    }

    public LineLayer sourceLayer(String sourceLayer) {
        setProperty("source-layer", sourceLayer);
        return this;
    }

    public LineLayer filter(Expression filter) {
        setProperty("filter", filter);
        return this;
    }

    public LineLayer lineJoin(LineJoin lineJoin) {
        setProperty("line-join", lineJoin);
        return this;
    }

    public LineLayer lineJoin(Expression lineJoin) {
        setProperty("line-join", lineJoin);
        return this;
    }

    public Object getLineJoin() {
        return getProperty("line-join");
    }

    public LineLayer lineCap(LineCap lineCap) {
        setProperty("line-cap", lineCap);
        return this;
    }

    public LineLayer lineCap(Expression lineCap) {
        setProperty("line-cap", lineCap);
        return this;
    }

    public Object getLineCap() {
        return getProperty("line-cap");
    }

    /**
     * The int is stored unchanged in this stub, while the SDK converts a colour int into an rgba
     * expression.
     */
    public LineLayer lineColor(int lineColor) {
        setProperty("line-color", lineColor);
        return this;
    }

    public LineLayer lineColor(String lineColor) {
        setProperty("line-color", lineColor);
        return this;
    }

    public LineLayer lineColor(Expression lineColor) {
        setProperty("line-color", lineColor);
        return this;
    }

    /**
     * Returns whatever object was stored, possibly an Integer or an Expression; the SDK getter
     * gives the colour as a string, or null.
     */
    public Object getLineColor() {
        return getProperty("line-color");
    }

    public LineLayer lineWidth(double lineWidth) {
        setProperty("line-width", lineWidth);
        return this;
    }

    public LineLayer lineWidth(Expression lineWidth) {
        setProperty("line-width", lineWidth);
        return this;
    }

    /**
     * Returns the stored object, which may be an Expression; the SDK getter is typed as a Double.
     */
    public Object getLineWidth() {
        return getProperty("line-width");
    }

    public LineLayer lineOpacity(double lineOpacity) {
        setProperty("line-opacity", lineOpacity);
        return this;
    }

    public LineLayer lineOpacity(Expression lineOpacity) {
        setProperty("line-opacity", lineOpacity);
        return this;
    }

    public Object getLineOpacity() {
        return getProperty("line-opacity");
    }

    public LineLayer lineGradient(Expression lineGradient) {
        setProperty("line-gradient", lineGradient);
        return this;
    }

    public Object getLineGradient() {
        return getProperty("line-gradient");
    }

    public LineLayer lineDasharray(List<Double> lineDasharray) {
        setProperty("line-dasharray", lineDasharray);
        return this;
    }

    public LineLayer lineDasharray(Expression lineDasharray) {
        setProperty("line-dasharray", lineDasharray);
        return this;
    }

    public Object getLineDasharray() {
        return getProperty("line-dasharray");
    }

    public LineLayer lineBlur(double lineBlur) {
        setProperty("line-blur", lineBlur);
        return this;
    }

    public LineLayer lineBlur(Expression lineBlur) {
        setProperty("line-blur", lineBlur);
        return this;
    }

    public Object getLineBlur() {
        return getProperty("line-blur");
    }

    public LineLayer lineOffset(double lineOffset) {
        setProperty("line-offset", lineOffset);
        return this;
    }

    public LineLayer lineOffset(Expression lineOffset) {
        setProperty("line-offset", lineOffset);
        return this;
    }

    public Object getLineOffset() {
        return getProperty("line-offset");
    }
}
