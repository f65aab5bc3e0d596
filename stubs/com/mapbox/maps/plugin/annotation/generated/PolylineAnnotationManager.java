// Plain stand-in for the Mapbox Maps SDK v10 (not served): annotations kept as objects (nothing is drawn). PolylineAnnotationManager, the lines added to a map.
package com.mapbox.maps.plugin.annotation.generated;

import java.util.ArrayList;
import java.util.List;

public class PolylineAnnotationManager {
    private final List<PolylineAnnotationOptions> annotations = new ArrayList<>();

    public PolylineAnnotationOptions create(PolylineAnnotationOptions options) {
        annotations.add(options);
        return options;
    }

    public List<PolylineAnnotationOptions> getAnnotations() {
        return annotations;
    }

    public void deleteAll() {
        annotations.clear();
    }
}
