// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. StylePackLoadProgress, how far a style pack download got.
package com.mapbox.maps;

public class StylePackLoadProgress {
    private final long completedResourceCount;
    private final long requiredResourceCount;

    public StylePackLoadProgress(long completedResourceCount, long requiredResourceCount) {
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
