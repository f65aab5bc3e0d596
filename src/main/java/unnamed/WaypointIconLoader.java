package unnamed;

import android.widget.ImageView;

/**
 * Puts a waypoint's type icon into an image view, building the icon first when the waypoint has
 * none yet.
 */
public final class WaypointIconLoader {

    private WaypointIconLoader() {
    }

    public static void loadWaypointIcon(ImageView view, Waypoint waypoint) {
        if (waypoint.bitmap == null) waypoint.createIcon(true);
        view.setImageBitmap(waypoint.bitmap);
    }
}
