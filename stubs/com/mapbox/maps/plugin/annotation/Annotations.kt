// Plain stand-in for the Mapbox Maps SDK v10 (not served): the Kotlin extension that gives a MapView its
// annotation plugin. Kotlin only: compiled when the build's Kotlin step is on.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.Plugin

val MapView.annotations: AnnotationPlugin
    get() = getPlugin(Plugin.MAPBOX_ANNOTATION_PLUGIN_ID) as AnnotationPlugin
