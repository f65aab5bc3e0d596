// Plain stand-in for the Mapbox Maps SDK v10 (not served): Layer, a style layer with its id, source and properties.
package com.mapbox.maps.extension.style.layers;

import com.mapbox.maps.LayerPosition;
import com.mapbox.maps.MapboxStyleException;
import com.mapbox.maps.extension.style.StyleContract;
import com.mapbox.maps.extension.style.StyleInterface;
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer implements StyleContract.StyleLayerExtension {
    private final String layerId;
    private final String sourceId;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private StyleInterface delegate;

    protected Layer(String layerId, String sourceId) {
        this.layerId = layerId;
        this.sourceId = sourceId;
    }

    public abstract String getType();

    public String getLayerId() {
        return layerId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /** The style this layer was added to, or null. */
    public StyleInterface getDelegate() {
        return delegate;
    }

    /**
     * This only writes the local map. The SDK's Layer also sends the value to the style it is
     * bound to, so in this stub a change made after bindTo never reaches the style.
     */
    protected void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Layer visibility(Visibility visibility) {
        setProperty("visibility", visibility);
        return this;
    }

    public Visibility getVisibility() {
        Object v = properties.get("visibility");
        return v instanceof Visibility ? (Visibility) v : Visibility.VISIBLE;
    }

    public Layer minZoom(double minZoom) {
        setProperty("minzoom", minZoom);
        return this;
    }

    public Layer maxZoom(double maxZoom) {
        setProperty("maxzoom", maxZoom);
        return this;
    }

    @Override
    public void bindTo(StyleInterface delegate, LayerPosition position) {
        String error = delegate.addStyleLayerObject(this, position).getError();
        if (error != null) {
            throw new MapboxStyleException("Add layer failed: " + error);
        }
        this.delegate = delegate;
    }
}
