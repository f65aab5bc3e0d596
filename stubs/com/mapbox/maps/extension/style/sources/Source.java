// Plain stand-in for the Mapbox Maps SDK v10 (not served): Source, a style source with its id and properties.
package com.mapbox.maps.extension.style.sources;

import com.mapbox.maps.MapboxStyleException;
import com.mapbox.maps.extension.style.StyleContract;
import com.mapbox.maps.extension.style.StyleInterface;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Source implements StyleContract.StyleSourceExtension {
    private final String sourceId;
    protected final Map<String, Object> properties = new LinkedHashMap<>();
    private StyleInterface delegate;

    protected Source(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public abstract String getType();

    /** The style this source was added to, or null. */
    public StyleInterface getDelegate() {
        return delegate;
    }

    protected void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void bindTo(StyleInterface delegate) {
        String error = delegate.addStyleSourceObject(this).getError();
        if (error != null) {
            throw new MapboxStyleException("Add source failed: " + error);
        }
        this.delegate = delegate;
    }
}
