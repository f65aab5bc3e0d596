// Plain stand-in for the Mapbox Maps SDK v10 (not served): SkyType, a layer property value.
package com.mapbox.maps.extension.style.layers.properties.generated;

public enum SkyType {
    GRADIENT("gradient"),
    ATMOSPHERE("atmosphere");

    private final String value;

    SkyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
