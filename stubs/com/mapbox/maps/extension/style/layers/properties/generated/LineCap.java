// Plain stand-in for the Mapbox Maps SDK v10 (not served): LineCap, a layer property value.
package com.mapbox.maps.extension.style.layers.properties.generated;

public enum LineCap {
    BUTT("butt"),
    ROUND("round"),
    SQUARE("square");

    private final String value;

    LineCap(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
