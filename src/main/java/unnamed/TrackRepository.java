/*
 * Static front over the TrackDatabase singleton: most methods make one database call and return
 * its result. The Async variants run the same calls on the application worker pool and return at
 * once. buildTrack and finishLoad do extra work: one builds a one-segment track from stored
 * points, the other loads a track's points in the background and signals a Handler.
 */
package unnamed;

import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class TrackRepository {

    public static void deleteById(long id) {
        TrackDatabase.getInstance().deletePoi(id);
    }

    public static void deleteList(List<Waypoint> points) {
        TrackDatabase.getInstance().deletePoisSafe(points);
    }

    public static void save(Waypoint point) {
        TrackDatabase.getInstance().saveWaypoint(point);
    }

    public static void update(Waypoint point) {
        TrackDatabase.getInstance().updatePoiSafe(point);
    }

    public static void delete(Waypoint point) {
        TrackDatabase.getInstance().deletePoi(point.id);
    }

    /**
     * The index is passed to resetPoiType.
     */
    public static void removeAt(int index) {
        TrackDatabase.getInstance().resetPoiType(index);
    }

    public static int countWithName(String name) {
        // Returns whatever fixExtFilePaths returns for the given name.
        return TrackDatabase.getInstance().fixExtFilePaths(name);
    }

    public static Waypoint findById(long id, boolean withOverlay) {
        return TrackDatabase.getInstance().getPoi(id, withOverlay);
    }

    public static ArrayList<Waypoint> findByIds(List<Long> ids, boolean withOverlay) {
        return TrackDatabase.getInstance().getPoisById(ids, withOverlay);
    }

    public static void saveAll(List<Waypoint> points) {
        TrackDatabase.getInstance().updatePoisSafe(points);
    }

    public static void updateNames(long id, String qualified, String simple) {
        TrackDatabase.getInstance().updateExtData(id, qualified, simple);
    }

    public static void updateList(List<Waypoint> points) {
        // Calls deleteWaypointLinks for the given points.
        TrackDatabase.getInstance().deleteWaypointLinks(points);
    }

    public static void loadInto(Track track, long[] ids, boolean withOverlay) {
        TrackDatabase.getInstance().addPoisToTrack(track, ids, withOverlay);
    }

    public static List<Waypoint> findRecent(int type, boolean withOverlay) {
        return TrackDatabase.getInstance().getPois(type, withOverlay);
    }

    public static void storeAll(List<Waypoint> points) {
        TrackDatabase.getInstance().savePoisSafe(points);
    }

    public static List<Waypoint> findInArea(double minLon, double minLat, double maxLon, double maxLat, int limit) {
        return TrackDatabase.getInstance().getPoisInArea(minLon, minLat, maxLon, maxLat, limit);
    }

    /**
     * Loads the waypoints for ids without overlay and turns them into a single segment of
     * TrackPoint2; with no waypoints the track comes back with none and no segment.
     */
    public static Track buildTrack(long[] ids) {
        Track track = new Track();
        TrackDatabase.getInstance().addPoisToTrack(track, ids, false);
        if (!track.getWaypoints().isEmpty()) {
            List<TrackPoint2> location = new ArrayList<>();
            // Must come before getCurrent so that setPoints targets this new segment.
            track.startNewSegment();
            TrackPoint2 lastPoint = null;
            for (GeoPoint geoPoint : track.getWaypoints()) {
                TrackPoint2 trackPoint2 = new TrackPoint2(geoPoint.longitude, geoPoint.latitude, geoPoint.altitude, 0);
                location.add(trackPoint2);
                if (lastPoint != null) {
                    // Distance is stored on the earlier point: for A, B, C, A gets A to B, B gets
                    // B to C, and C keeps its constructor value.
                    lastPoint.distance = GeoMath.haversineDistance(lastPoint.latitude, lastPoint.longitude, trackPoint2.latitude, trackPoint2.longitude);
                }
                lastPoint = trackPoint2;
            }
            track.getCurrent().setPoints(location);
            // Runs after the points are set so the accumulated values include them.
            track.accumulateSegments();
        }
        return track;
    }

    public static void saveBoth(List<Waypoint> points, List<Long> trackIds) {
        TrackDatabase.getInstance().linkPoisToTracks(points, trackIds);
    }

    public static void deleteAsync(Waypoint point) {
        Aplicacion.instance.getWorkerPool().execute(() -> delete(point));
    }

    public static void persistAsync(Waypoint point) {
        Aplicacion.instance.getWorkerPool().execute(() -> persist(point));
    }

    public static void persist(Waypoint point) {
        TrackRepository.save(point);
    }

    public static void insertAsync(Waypoint point) {
        // submit rather than execute: an exception is held in the returned Future, which is
        // discarded.
        Aplicacion.instance.getWorkerPool().submit(() -> insert(point));
    }

    public static void updateAsync(Waypoint point) {
        Aplicacion.instance.getWorkerPool().execute(() -> update(point));
    }

    public static void insert(Waypoint point) {
        TrackDatabase.getInstance().updatePoiBasics(point);
    }

    public static void finishLoad(Track track, Waypoint.OVERLAY overlay, WeakReference<Handler> handlerRef){
        List<Waypoint> points = TrackDatabase.getInstance().getTrackPois(track, false);
        for (Waypoint point : points) {
            // Each point's marker type is set before the list is attached to the track.
            point.markerType = overlay;
        }
        track.setWaypoints(points);

        // The weak reference lets the handler be collected while the load runs; the message is
        // sent only if it is still reachable.
        Handler handler = handlerRef.get();
        if (handler != null) {
            handler.sendEmptyMessage(268431365);
        }
    }

    public static void loadAsync(Track track, Handler handler, Waypoint.OVERLAY overlay) {
        WeakReference<Handler> handlerRef = new WeakReference<>(handler);

        Aplicacion.instance.getWorkerPool().submit(() -> finishLoad(track, overlay, handlerRef));
    }
}
