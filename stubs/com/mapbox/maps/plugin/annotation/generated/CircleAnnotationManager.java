// Plain stand-in for the Mapbox Maps SDK v10 (not served): annotations kept as objects (nothing is drawn). CircleAnnotationManager, the circles added to a map.
package com.mapbox.maps.plugin.annotation.generated;

import java.util.ArrayList;
import java.util.List;

public class CircleAnnotationManager {
    private final List<CircleAnnotationOptions> annotations = new ArrayList<>();

    public CircleAnnotationOptions create(CircleAnnotationOptions options) {
        annotations.add(options);
        return options;
    }

    public List<CircleAnnotationOptions> getAnnotations() {
        return annotations;
    }

    public void deleteAll() {
        annotations.clear();
    }
}
