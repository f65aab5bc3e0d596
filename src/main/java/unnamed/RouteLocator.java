package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;
import java.util.function.Consumer;

/**
 * Finds the loaded route to go on with once the one being followed has been left behind.
 */
public final class RouteLocator {

    private RouteLocator() {
    }

    /**
     * On the worker pool: the first loaded route, other than the current and the followed one,
     * that starts within the off-route distance ("gps_dist_ruta") of the position is handed to
     * onReached on the main thread. Nothing is called when none does.
     */
    public static void locate(Track current, Track followed, double percent, double lat, double lon, Consumer<Track> onReached) {
        final List routes = RouteTracker.getInstance().getRoutes();
        Aplicacion.instance.getWorkerPool().execute(() -> {
            Track found = findStartingNear(routes, current, followed, lat, lon, maxDistance());
            if (found != null) Aplicacion.instance.runOnMainThread(() -> onReached.accept(found));
        });
    }

    public static double maxDistance() {
        return PreferenceUtils.getInt(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName), "gps_dist_ruta", 80);
    }

    public static Track findStartingNear(List routes, Track current, Track followed, double lat, double lon, double maxDistance) {
        for (Object o : routes) {
            Track t = (Track) o;
            if (t == current || t == followed) continue;
            TrackPoint2 first = t.getFirstPoint();
            if (first != null && GeoMath.haversineDistance(lat, lon, first.latitude, first.longitude) <= maxDistance)
                return t;
        }
        return null;
    }
}
