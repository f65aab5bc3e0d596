// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. StylePack, a stored style with its resources.
package com.mapbox.maps;

public class StylePack {
    private final String styleURI;
    private final long completedResourceCount;
    private final long completedResourceSize;

    public StylePack(String styleURI, long completedResourceCount, long completedResourceSize) {
        this.styleURI = styleURI;
        this.completedResourceCount = completedResourceCount;
        this.completedResourceSize = completedResourceSize;
    }

    public String getStyleURI() {
        return styleURI;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getCompletedResourceSize() {
        return completedResourceSize;
    }
}
