package unnamed;

import android.os.BaseBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the loaded routes across restarts: the database ids of the stored ones, the current route
 * last so it comes back as the current one.
 */
public final class RouteStateIO {

    private RouteStateIO() {
    }

    public static void saveRoutes(BaseBundle out, Track current, List routes) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Object o : routes) {
            Track t = (Track) o;
            if (t != current && t.dbId > -1) ids.add(t.dbId);
        }
        if (current.dbId > -1) ids.add(current.dbId);
        long[] arr = new long[ids.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = ids.get(i);
        out.putLongArray("routes", arr);
    }

    /**
     * Loads the saved routes from the database, in saved order; routes that are gone are skipped.
     */
    public static List loadRoutes(BaseBundle in) {
        ArrayList<Track> routes = new ArrayList<>();
        long[] ids = in.getLongArray("routes");
        if (ids == null) return routes;
        for (long id : ids) {
            Track t = TrackDbOps.loadTrack(id, true, true, true);
            if (t != null) routes.add(t);
        }
        return routes;
    }
}
