// Plain stand-in for the Mapbox Maps SDK v10 (not served): LineJoin, a layer property value.
package com.mapbox.maps.extension.style.layers.properties.generated;

public enum LineJoin {
    BEVEL("bevel"),
    ROUND("round"),
    MITER("miter");

    private final String value;

    LineJoin(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
