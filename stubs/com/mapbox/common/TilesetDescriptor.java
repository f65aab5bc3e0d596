// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TilesetDescriptor, which tiles of a style to store.
package com.mapbox.common;

public class TilesetDescriptor {
    private final String styleURI;
    private final int minZoom;
    private final int maxZoom;

    public TilesetDescriptor(String styleURI, int minZoom, int maxZoom) {
        this.styleURI = styleURI;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public String getStyleURI() {
        return styleURI;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }
}
