// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TileDataDomain, the kind of tile data an option applies to.
package com.mapbox.common;

public enum TileDataDomain {
    MAPS, NAVIGATION, SEARCH, ADAS
}
