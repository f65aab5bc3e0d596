// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. StylePacksCallback, receives the stored style packs or the error.
package com.mapbox.maps;

import com.mapbox.bindgen.Expected;

import java.util.List;

public interface StylePacksCallback {
    void run(Expected<StylePackError, List<StylePack>> stylePacks);
}
