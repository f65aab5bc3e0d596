package unnamed;

import android.location.Location;

/**
 * Told when the map view moves (centre, rotation, zoom, scale, size) and when the position
 * changes.
 */
public interface MapListener {

    void onMapUpdate(Waypoint center, double azimuth, double zoom, float scale, int[] size);

    void onLocationChanged(Location location);
}
