package unnamed;

import android.os.Handler;

import java.util.List;

/**
 * A router: computes a route through the given waypoints and hands back a Track, either to a
 * callback on the main thread or to a handler as message 6749 (arg1 0 with the Track, or 1 with
 * an error text).
 */
public interface Router {

    interface RouteCallback {
        void onRouteResult(Track route, String error);
    }

    void calculate(List waypoints, RouteCallback callback, boolean online, String... params);

    void calculateAsync(List waypoints, Handler handler, boolean online, String... params);

    void cancel();
}
