// Plain stand-in for the Mapbox Maps SDK v10 (not served): told about a pinch zoom of the map.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.android.gestures.StandardScaleGestureDetector;

public interface OnScaleListener {
    void onScaleBegin(StandardScaleGestureDetector detector);

    void onScale(StandardScaleGestureDetector detector);

    void onScaleEnd(StandardScaleGestureDetector detector);
}
