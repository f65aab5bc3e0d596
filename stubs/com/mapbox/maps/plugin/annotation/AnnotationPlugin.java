// Plain stand-in for the Mapbox Maps SDK v10 (not served): annotations kept as objects (nothing is drawn).
// AnnotationPlugin, hands out annotation managers for one MapView.
package com.mapbox.maps.plugin.annotation;

import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager;

import java.util.ArrayList;
import java.util.List;

public class AnnotationPlugin {
    private final List<Object> managers = new ArrayList<>();

    /** A new manager of the given kind, kept with the others. */
    public Object createAnnotationManager(AnnotationType type) {
        Object m = type == AnnotationType.CircleAnnotation ? new CircleAnnotationManager() : new PolylineAnnotationManager();
        managers.add(m);
        return m;
    }

    public List<Object> getAnnotationManagers() {
        return managers;
    }

    public void removeAnnotationManager(Object manager) {
        managers.remove(manager);
    }
}
