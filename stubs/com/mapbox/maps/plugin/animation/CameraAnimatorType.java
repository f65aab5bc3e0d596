// Plain stand-in for the Mapbox Maps SDK v10 (not served): which camera property an animator changes.
package com.mapbox.maps.plugin.animation;

public enum CameraAnimatorType {
    CENTER, ZOOM, ANCHOR, BEARING, PITCH, PADDING
}
