// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TileRegionLoadProgress, how far a tile region download got.
package com.mapbox.common;

public class TileRegionLoadProgress {
    private final long completedResourceCount;
    private final long requiredResourceCount;

    public TileRegionLoadProgress(long completedResourceCount, long requiredResourceCount) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }

    @Override
    public String toString() {
        return "[completed: " + completedResourceCount + ", required: " + requiredResourceCount + "]";
    }
}
