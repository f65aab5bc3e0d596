// Plain stand-in for the Mapbox Maps SDK v10 (not served): thrown when a style operation fails.
package com.mapbox.maps;

public class MapboxStyleException extends RuntimeException {
    public MapboxStyleException(String message) {
        super(message);
    }
}
