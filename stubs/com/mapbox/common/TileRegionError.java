// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TileRegionError, why a tile region operation failed.
package com.mapbox.common;

public class TileRegionError {
    private final String type;
    private final String message;

    public TileRegionError(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "[type: " + type + ", message: " + message + "]";
    }
}
