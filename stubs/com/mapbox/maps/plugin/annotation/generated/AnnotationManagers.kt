// Plain stand-in for the Mapbox Maps SDK v10 (not served): the Kotlin extensions that create annotation managers.
// Kotlin only: compiled when the build's Kotlin step is on.
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.AnnotationType

fun AnnotationPlugin.createCircleAnnotationManager(): CircleAnnotationManager =
    createAnnotationManager(AnnotationType.CircleAnnotation) as CircleAnnotationManager

fun AnnotationPlugin.createPolylineAnnotationManager(): PolylineAnnotationManager =
    createAnnotationManager(AnnotationType.PolylineAnnotation) as PolylineAnnotationManager
