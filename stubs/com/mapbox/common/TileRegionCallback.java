// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TileRegionCallback, receives a downloaded tile region or the error.
package com.mapbox.common;

import com.mapbox.bindgen.Expected;


public interface TileRegionCallback {
    void run(Expected<TileRegionError, TileRegion> region);
}
