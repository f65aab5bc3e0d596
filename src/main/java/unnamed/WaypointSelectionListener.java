package unnamed;

import android.location.Location;

/**
 * A map tool that takes points from the map: the tapped or chosen point (with its marker when it
 * is one, its elevation and screen position), the map being ready, position fixes, and whether it
 * keeps the map for itself and shows the centre crosshair.
 */
public interface WaypointSelectionListener {

    boolean isModal();

    void onPointSelected(Waypoint marker, double lat, double lon, float elevation, int[] screenPos);

    void onMapReady();

    void onLocationChanged(Location location);

    boolean showsCrosshair();
}
