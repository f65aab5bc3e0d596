// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TileRegion, a stored set of tiles.
package com.mapbox.common;

public class TileRegion {
    private final String id;
    private final long requiredResourceCount;
    private final long completedResourceCount;
    private final long completedResourceSize;

    public TileRegion(String id, long requiredResourceCount, long completedResourceCount, long completedResourceSize) {
        this.id = id;
        this.requiredResourceCount = requiredResourceCount;
        this.completedResourceCount = completedResourceCount;
        this.completedResourceSize = completedResourceSize;
    }

    public String getId() {
        return id;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getCompletedResourceSize() {
        return completedResourceSize;
    }
}
