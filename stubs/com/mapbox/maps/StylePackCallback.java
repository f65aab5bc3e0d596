// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. StylePackCallback, receives a downloaded style pack or the error.
package com.mapbox.maps;

import com.mapbox.bindgen.Expected;


public interface StylePackCallback {
    void run(Expected<StylePackError, StylePack> stylePack);
}
