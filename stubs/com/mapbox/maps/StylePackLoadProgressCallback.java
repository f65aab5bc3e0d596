// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. StylePackLoadProgressCallback, told how far a download got.
package com.mapbox.maps;



public interface StylePackLoadProgressCallback {
    void run(StylePackLoadProgress progress);
}
