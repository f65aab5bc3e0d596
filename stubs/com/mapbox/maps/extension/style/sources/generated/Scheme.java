// Plain stand-in for the Mapbox Maps SDK v10 (not served): Scheme, the tile row order of a tile set.
package com.mapbox.maps.extension.style.sources.generated;

public enum Scheme {
    XYZ("xyz"),
    TMS("tms");

    private final String value;

    Scheme(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
