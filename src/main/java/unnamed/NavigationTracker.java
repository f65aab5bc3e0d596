package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

/**
 * Navigation to a target waypoint: a single one (geocaching, no route) or the waypoints of a route
 * one after another. Each position gives the distance, bearing and times to the target to the
 * route tracker; arriving within the waypoint distance ("gps_dist_wpt") sounds the waypoint alarm
 * and, on a route, moves on to the next waypoint. With the far alarm on, leaving the leg towards
 * the target by more than the off-route distance ("gps_dist_ruta") is announced once, and coming
 * back too.
 */
public class NavigationTracker implements TrackerState {

    public Track route;
    public Waypoint target;
    public Waypoint previous;
    public int index = -1;
    public boolean running, finished;
    public boolean farAlarm, wptAlarm;
    public boolean offRoute;
    public double wptDistance = 80, routeDistance = 80;
    public int maxWptAlarms = 4;
    public int alarmCount;
    public double lastAlarmDistance = Double.MAX_VALUE;
    public long startTime;
    public double lastLat = Double.NaN, lastLon = Double.NaN;

    public final Listener locationListener = this::onLocation;

    public NavigationTracker() {
        loadPreferences();
    }

    @Override
    public void start(Track route, Waypoint waypoint) {
        if (finished) throw new RuntimeException("one use only class!!");
        this.route = route;
        running = true;
        startTime = System.currentTimeMillis();
        setWaypoint(waypoint);
        Aplicacion.instance.eventBus.register(LocationEvent.TYPE, locationListener);
    }

    @Override
    public void stop() {
        running = false;
        finished = true;
        Aplicacion.instance.eventBus.unregister(LocationEvent.TYPE, locationListener);
    }

    @Override
    public void pause() {
        farAlarm = true;
        offRoute = false;
    }

    @Override
    public void resume() {
        farAlarm = false;
    }

    @Override
    public void enableAlarms() {
        wptAlarm = true;
    }

    @Override
    public void disableAlarms() {
        wptAlarm = false;
    }

    @Override
    public void loadPreferences() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        wptDistance = PreferenceUtils.getInt(prefs, "gps_dist_wpt", 80);
        routeDistance = PreferenceUtils.getInt(prefs, "gps_dist_ruta", 80);
        maxWptAlarms = PreferenceUtils.getInt(prefs, "max_wptAlarm", 4);
    }

    @Override
    public void onRouteUpdated(Track route) {
        this.route = route;
        index = route != null && target != null ? route.getWaypoints().indexOf(target) : -1;
    }

    @Override
    public void setWaypoint(Waypoint waypoint) {
        List<Waypoint> wpts = route != null ? route.getWaypoints() : null;
        previous = target;
        target = waypoint;
        index = wpts != null && waypoint != null ? wpts.indexOf(waypoint) : -1;
        if (wpts != null && index > 0) previous = wpts.get(index - 1);
        alarmCount = 0;
        lastAlarmDistance = Double.MAX_VALUE;
        offRoute = false;
        if (running && index >= 0) RouteTracker.getInstance().setWaypointIndex(waypoint, index);
        refreshMap();
    }

    @Override
    public void refreshMap() {
        if (running && target != null) Aplicacion.instance.eventBus.post(new VisitorNode(target));
    }

    /**
     * Moves on to the next waypoint of the route, when there is one.
     */
    @Override
    public void clear() {
        if (route == null || index < 0) return;
        List<Waypoint> wpts = route.getWaypoints();
        if (index + 1 < wpts.size()) setWaypoint(wpts.get(index + 1));
    }

    @Override
    public void reset() {
    }

    /**
     * The route's waypoints were reordered; the target keeps its place in the new order.
     */
    @Override
    public void onZoom(int from, int to) {
        onRouteUpdated(route);
    }

    @Override
    public void updateTimeOffset(long time) {
    }

    public final void onLocation(LocationEvent event) {
        if (!running || target == null) return;
        double lat = event.location.getLatitude();
        double lon = event.location.getLongitude();
        double speed = event.speed == 0 ? event.location.getSpeed() : event.speed;
        update(lat, lon, speed, System.currentTimeMillis());
    }

    /**
     * One position: distances and times go to the route tracker on the main thread; alarms and
     * the move to the next waypoint happen here.
     */
    public void update(double lat, double lon, double speed, long now) {
        final Waypoint t = target;
        double distance = GeoMath.haversineDistance(lat, lon, t.latitude, t.longitude);
        double bearing = GeoMath.bearing(lat, lon, t.latitude, t.longitude);
        double course = Double.isNaN(lastLat) ? bearing : GeoMath.bearing(lastLat, lastLon, lat, lon);
        lastLat = lat;
        lastLon = lon;
        double vmg = speed * Math.cos(Math.toRadians(course - bearing));
        long toTarget = speed > 0 ? (long) (distance / speed) * 1000 : 0;
        long toEnd = speed > 0 ? (long) ((distance + remainingAfterTarget()) / speed) * 1000 : 0;
        long elapsed = now - startTime;
        final RouteTracker tracker = RouteTracker.getInstance();
        final int heading = (int) bearing;
        if (route == null) {
            Aplicacion.instance.runOnMainThread(() -> tracker.updateGps(distance, elapsed, heading));
        } else {
            Aplicacion.instance.runOnMainThread(() -> tracker.updateTracking(speed, distance, toTarget, toEnd, heading, vmg));
        }
        if (farAlarm && previous != null && previous != t) {
            double xte = Math.abs(GeoMath.crossTrackDistance(previous.latitude, previous.longitude, t.latitude, t.longitude, lat, lon));
            boolean away = xte > routeDistance;
            if (away != offRoute) announce(away);
            offRoute = away;
        }
        if (distance <= wptDistance) {
            if (wptAlarm && alarmCount < maxWptAlarms && distance < lastAlarmDistance) {
                alarmCount++;
                lastAlarmDistance = distance * 0.65;
                AlertSoundManager.announce(t, distance);
            }
            if (route != null) clear();
        }
    }

    /**
     * Length of the legs from the target to the route's last waypoint.
     */
    public double remainingAfterTarget() {
        if (route == null || index < 0) return 0;
        List<Waypoint> wpts = route.getWaypoints();
        double d = 0;
        for (int i = index; i + 1 < wpts.size(); i++) {
            Waypoint a = wpts.get(i), b = wpts.get(i + 1);
            d += GeoMath.haversineDistance(a.latitude, a.longitude, b.latitude, b.longitude);
        }
        return d;
    }

    public void announce(boolean away) {
        String message = Aplicacion.instance.getString(away ? R.string.out_ruta : R.string.in_ruta);
        Aplicacion.instance.postErrorMessage(message, 0, 4);
        if (Aplicacion.instance.settings.ttsEnabled && Aplicacion.instance.settings.enableTtsLejosRuta) {
            TtsManager.getInstance().speakText(Aplicacion.instance.getString(away ? R.string.tts_lejos_ruta : R.string.in_ruta), 1);
        } else {
            AlertSoundManager.playSound(Aplicacion.instance.settings.appRingtoneFar);
        }
    }
}
