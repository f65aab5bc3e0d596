// Plain stand-in for the Mapbox Maps SDK v10 (not served): fills in the default data path of resource options.
// Kotlin only: compiled when the build's Kotlin step is on.
package com.mapbox.maps

import android.content.Context

fun ResourceOptions.Builder.applyDefaultParams(context: Context): ResourceOptions.Builder =
    dataPath(context.filesDir.absolutePath)
