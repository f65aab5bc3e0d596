// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TileRegionLoadProgressCallback, told how far a download got.
package com.mapbox.common;



public interface TileRegionLoadProgressCallback {
    void run(TileRegionLoadProgress progress);
}
