// Plain stand-in for the Mapbox Maps SDK v10 (not served): the kinds of annotation managers.
package com.mapbox.maps.plugin.annotation;

public enum AnnotationType {
    CircleAnnotation, PolylineAnnotation
}
