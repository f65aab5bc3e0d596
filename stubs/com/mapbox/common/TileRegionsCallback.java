// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TileRegionsCallback, receives the stored tile regions or the error.
package com.mapbox.common;

import com.mapbox.bindgen.Expected;

import java.util.List;

public interface TileRegionsCallback {
    void run(Expected<TileRegionError, List<TileRegion>> regions);
}
