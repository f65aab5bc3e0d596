// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. StylePackError, why a style pack operation failed.
package com.mapbox.maps;

public class StylePackError {
    private final String type;
    private final String message;

    public StylePackError(String type, String message) {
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
