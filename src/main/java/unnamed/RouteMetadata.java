package unnamed;

import android.os.Bundle;

/**
 * The planner's choices a route was calculated with (routing engine position, vehicle and route
 * type), kept in the route's extras so the route can be recalculated with the same settings.
 */
public abstract class RouteMetadata {
    public static final String KEY_MODE = "rt_mode";
    public static final String KEY_VEHICLE = "rt_vehicle";
    public static final String KEY_TYPE = "rt_type";

    public static void store(Track track, int mode, String vehicle, String type) {
        Bundle extras = track.ensureExtras();
        extras.putInt(KEY_MODE, mode);
        extras.putString(KEY_VEHICLE, vehicle);
        extras.putString(KEY_TYPE, type);
    }
}
