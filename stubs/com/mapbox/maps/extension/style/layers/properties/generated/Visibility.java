// Plain stand-in for the Mapbox Maps SDK v10 (not served): Visibility, a layer property value.
package com.mapbox.maps.extension.style.layers.properties.generated;

public enum Visibility {
    VISIBLE("visible"),
    NONE("none");

    private final String value;

    Visibility(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
