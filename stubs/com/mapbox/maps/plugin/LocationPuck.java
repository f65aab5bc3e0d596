// Plain stand-in for the Mapbox Maps SDK v10 (not served): LocationPuck, how the user's position is drawn.
package com.mapbox.maps.plugin;

public abstract class LocationPuck {
}
