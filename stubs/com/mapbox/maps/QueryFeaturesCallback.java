// Plain stand-in for the Mapbox Maps SDK v10 (not served): receives the result of a feature query.
package com.mapbox.maps;

import com.mapbox.bindgen.Expected;

import java.util.List;

public interface QueryFeaturesCallback {
    void run(Expected<String, List<QueriedFeature>> features);
}
