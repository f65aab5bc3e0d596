/*
 * Routes a track in chunks through a routing service bound as an Android service, and builds a new
 * track from the answers. startRouting binds the service, and its connection callback goes through
 * bindAndRoute to routeAsync, which wraps the binder and runs computeRoutes on a worker pool.
 * computeRoutes simplifies each path, splits it into chunks and hands each chunk to routeSegment.
 * routeSegment keeps the routed answer when its length stays near the chunk's, and otherwise
 * copies the original points. The finished track has spurs at some waypoints trimmed by
 * joinSegments and is posted to the callback on the main thread.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.brouter.GeoJson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RouteLoader {

    /**
     * A stored route held without its points (an entry of a route list) gets its segments and
     * waypoints from the database; a route that has points is left as it is.
     */
    public static void loadFully(Track track) {
        // If the database load returns null, the track stays empty. A track that has points, or
        // has a dbId of zero or less, is left untouched.
        if (track.dbId > 0 && track.size() == 0) {
            Track full = TrackDbOps.loadTrack(track.dbId, true, true, false);
            if (full != null) {
                track.setSegments(full.getSegments());
                track.setWaypoints(full.getWaypoints());
            }
        }
    }

    /**
     * Sum of the chunk lengths that fell back to original points; only routeSegment adds to it.
     */
    public double routedDistance;
    /**
     * Sum of the routed lengths accepted in place of chunks; only routeSegment adds to it.
     */
    public double mergedDistance;
    /**
     * Volatile because cancel() may run on a different thread from the worker in computeRoutes.
     * Setting it skips parsing of later answers, so the remaining chunks fall back to original
     * points, and it stops delivery to the callback. A request already sent is not aborted.
     */
    public volatile boolean cancelled;

    /**
     * Static bridge that lets the anonymous ServiceConnection in startRouting reach routeAsync on
     * the owning loader.
     */
    public static void bindAndRoute(RouteLoader loader, ServiceConnection conn,
                                    IBinder service, Track original, Router.RouteCallback callback,
                                    double distanceRatio, String[] fighParams) {
        loader.routeAsync(conn, service, original, callback, distanceRatio, fighParams);
    }

    /**
     * Passes the finished track to BRouterTask with null as the third argument; computeRoutes
     * calls this on the main thread.
     */
    public static void notifyResult(Router.RouteCallback callback,
                                    Track routed) {
        BRouterTask.deliverToCallback(callback, routed, null);
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Handles only waypoints of type 1003, and each at most once. The first segment changed for a
     * waypoint removes that waypoint from the list and ends the search for it. Segments are
     * visited in order, and empty ones are skipped.
     */
    public final void joinSegments(Track orux) {
        for (Iterator iterator = orux.getWaypoints().iterator(); iterator.hasNext(); ) {

            Waypoint wpp = (Waypoint) iterator.next();
            if (wpp.type == 1003) {

                for (int i = 0; ; i++) {
                    List kpList = orux.getSegments().get(i).getPoints();
                    if (kpList.isEmpty()) {
                        if (i == orux.getSegments().size() - 1)
                            break;
                        continue;
                    }
                    TrackPoint2[] kp = (TrackPoint2[]) kpList.toArray(new TrackPoint2[0]);
                    int kpL = kp.length;
                    // Only inner points can match, so j - l and j + l stay in range for every l up
                    // to halfSize.
                    for (int j = 1; j < kp.length - 1; j++) {
                        if (kp[j].latitude == wpp.latitude && kp[j].longitude == wpp.longitude) {

                            // count the points mirrored around the waypoint (out-and-back spur)
                            int halfSize = Math.min(j, kp.length - j - 1);
                            int k = 0;
                            for (int l = 1; l <= halfSize && kp[j - l].latitude == kp[j + l].latitude && kp[j - l].longitude == kp[j + l].longitude; ++l)
                                ++k;

                            // Example: the points A B C W C B D, with W at j = 3, give k = 2 (C/C
                            // and B/B match, A/D don't). subtractStart is then 1, and the list
                            // becomes A plus B D, that is A B D. The scan resumes from
                            // subtractStart against the rebuilt array.
                            if (k > 0) {
                                int subtractStart = j - k;
                                List subList1 = kpList.subList(0, subtractStart);
                                List subList2 = kpList.subList(j + k, kpList.size());
                                kpList = new ArrayList(subList1);
                                kpList.addAll(subList2);
                                kp = (TrackPoint2[]) kpList.toArray(new TrackPoint2[0]);
                                j = subtractStart;
                            }
                        }
                    }

                    // A shorter list means a spur was cut. The segment takes the rebuilt list, the
                    // waypoint is removed through the iterator, and the search for it stops.
                    if (kpL != kpList.size()) {
                        orux.getSegments().get(i).setPoints(kpList);
                        iterator.remove();
                        break;
                    }

                    if (i == orux.getSegments().size() - 1)
                        break;
                    List otherKpList = orux.getSegments().get(i + 1).getPoints();
                    if (kp[kp.length - 1].latitude != wpp.latitude || kp[kp.length - 1].longitude != wpp.longitude)
                        continue;
                    // Reached only when this segment ends exactly on the waypoint. It counts in l
                    // how many of this segment's last points, read backwards, equal the next
                    // segment's first points, and sums their distances into lon999.
                    int nKp1 = kpList.size() - 1;
                    int nKp2 = otherKpList.size() - 1;
                    int l = 0;
                    double lon999 = 0.0;
                    int maxCompare = Math.min(nKp1, nKp2);

                    for (int j = 0; j <= maxCompare && j <= nKp1; ++j) {
                        TrackPoint2 ptCurrent = (TrackPoint2) kpList.get(nKp1 - j);
                        TrackPoint2 ptNext = (TrackPoint2) otherKpList.get(j);
                        if (ptCurrent.longitude != ptNext.longitude || ptCurrent.latitude != ptNext.latitude)
                            break;
                        ++l;
                        lon999 += ptCurrent.distance;
                    }

                    // Trims only a real retrace: more than one shared point, with a summed
                    // distance under 500.0. Example: this segment ends X Y W and the next starts W
                    // Y X Z, so l = 3. This segment then ends at X and the next restarts at X Z,
                    // which drops the Y W Y detour.
                    if (l > 1 && lon999 < 500.0) {
                        List newKpList = new ArrayList(kpList.subList(0, kpList.size() - l + 1));
                        orux.getSegments().get(i).setPoints(newKpList);
                        otherKpList = new ArrayList(otherKpList.subList(l - 1, otherKpList.size()));
                        orux.getSegments().get(i + 1).setPoints(otherKpList);
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * A loader cancelled before the service connected unbinds at once and does no work.
     * ServiceConnection callbacks arrive on the main thread, so the blocking binder calls are
     * moved onto the worker pool.
     */
    public final void routeAsync(final ServiceConnection serviceConnection,
                            final IBinder service, final Track original,
                            final Router.RouteCallback callback,
                            final double distanceRatio, final String... fightParams) {
        if (this.cancelled) {
            Aplicacion.instance.unbindService(serviceConnection);
            return;
        }
        // Wraps the raw binder in the service's AIDL interface so that getTrack can be called on
        // it.
        final RouteService routeService = RouteService.Stub.asInterface(service);

        Runnable runnable = () -> {
            this.computeRoutes(fightParams, original, routeService,
                    distanceRatio, serviceConnection, callback);
        };
        Aplicacion.instance.getWorkerPool().execute(runnable);
    }

    public double getMergedDistance() {
        return this.mergedDistance;
    }

    public double getRoutedDistance() {
        return this.routedDistance;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public final void computeRoutes(String[] fightParams, Track original,
                               RouteService routeService, double distanceRatio,
                               ServiceConnection serviceConnection, Router.RouteCallback callback) {

        // fightParams needs at least two entries. Index 0, when not null, is sent as "fast";
        // otherwise index 1 is sent as "profile". Index 1 is always sent as "v". The same Bundle
        // is reused for every chunk.
        Bundle params = new Bundle();
        params.putInt("timode", 6);
        params.putString("trackFormat", "gpx");
        params.putInt("engineMode", 0);
        params.putString("v", fightParams[1]);
        if (fightParams[0] != null) {
            params.putString("fast", fightParams[0]);
        } else {
            params.putString("profile", fightParams[1]);
        }

        params.putString("turnInstructionFormat", "locus");

        // Collects every chunk's segments, routed or copied, in chunk order.
        Track result = new Track();
        try {
        List<TrackPath> originalPaths = original.mergedSegments(true);
        List<TrackPath> simplifiedPaths = new ArrayList<>();

        for (TrackPath originalPath : originalPaths) {
            TrackPoint2[] originalPoints =
                    originalPath.getPoints().toArray(new TrackPoint2[0]);

            // MicroDegreeAdapter feeds the simplifier coordinates in millionths of a degree, so
            // the tolerance 40.0 is measured in those units.
            RouteSimplifier simplifier =
                    new RouteSimplifier(new TrackPoint2[0],
                            new MicroDegreeAdapter(this));

            TrackPoint2[] simplifiedPoints =
                    (TrackPoint2[]) simplifier.simplify(originalPoints, 40.0, true);

            TrackPath simplifiedPath = new TrackPath(result);
            simplifiedPath.setPointsWithDistances(
                    new ArrayList(Arrays.asList(simplifiedPoints)));
            simplifiedPaths.add(simplifiedPath);
        }

        for (int pathIndex = 0; pathIndex < simplifiedPaths.size(); ++pathIndex) {

            TrackPath currentPath = simplifiedPaths.get(pathIndex);
            List<TrackPoint2> pathPoints = currentPath.getPoints();
            int totalPoints = pathPoints.size();
            // A path with fewer than two points can't form a chunk and is skipped.
            if (totalPoints < 2) continue;

            // Thins the points sent to the service. 1200 points give an interval of 2, so every
            // second point is kept; below 1000 points the interval is 1 and every point is kept.
            int pointInterval = Math.max(totalPoints / 500, 1);

            // The chunk length limit is a tenth of the path length, truncated to a whole thousand,
            // with 1000.0 as the floor. A length of 25000 gives 2 and a limit of 2000.0; a length
            // of 9999 gives 0 and the 1000.0 floor.
            int totalDistanceKm =
                    (int) (currentPath.length / 10000.0);
            double maxSegmentDistanceMeters =
                    totalDistanceKm > 0 ? totalDistanceKm * 1000.0 : 1000.0;

            ArrayList<TrackPoint2> segmentPoints = new ArrayList<>();
            TrackPoint2 firstPoint = pathPoints.get(0);
            firstPoint.time = 0L;
            segmentPoints.add(firstPoint);

            double accumulatedDistance = firstPoint.distance;

            for (int pointIndex = 1; pointIndex <= totalPoints - 1; ++pointIndex) {

                TrackPoint2 currentPoint = pathPoints.get(pointIndex);
                currentPoint.time = 0L;

                boolean isInterval =
                        (pointIndex % pointInterval == 0);

                // The distance is tested before the current point's own distance is added, so a
                // chunk closes on the first point reached after the limit was passed.
                boolean isDistanceLimit =
                        (accumulatedDistance > maxSegmentDistanceMeters);

                if (isInterval) {
                    segmentPoints.add(currentPoint);
                }

                // Interval points are kept as they come. A chunk closes when the limit is passed
                // or at the path's last point.
                if (!isDistanceLimit &&
                        pointIndex != totalPoints - 1) {

                    accumulatedDistance += currentPoint.distance;
                    continue;
                }

                // The closing point always ends the chunk. It is added here only if the interval
                // test didn't already add it, so it isn't listed twice.
                if (!isInterval) {
                    segmentPoints.add(currentPoint);
                }

                routeSegment(result, segmentPoints, params, routeService,
                        accumulatedDistance, distanceRatio, currentPath);

                // The next chunk starts at the closing point, so consecutive chunks share an end
                // point and the routed pieces meet.
                segmentPoints = new ArrayList<>();
                segmentPoints.add(currentPoint);
                accumulatedDistance =
                        currentPoint.distance;
            }
        }

        // The chunks are merged into segments before joinSegments trims spurs, and
        // accumulateSegments then runs over the trimmed result.
        result.setSegments(result.mergedSegments(true));
        this.joinSegments(result);
        result.accumulateSegments();
        result.setSourcePath(null);
        } catch (RuntimeException e) {
            Aplicacion.instance.unbindService(serviceConnection);
            if (!this.cancelled) {
                Aplicacion.instance.runOnMainThread(() -> BRouterTask.deliverToCallback(callback, null, null));
            }
            return;
        }
        Aplicacion.instance.unbindService(serviceConnection);
        if (!this.cancelled) {
            Aplicacion.instance.runOnMainThread(() -> notifyResult(callback, result));
        }

    }

    public void startRouting(final Track original, final Router.RouteCallback callback,
                             final double distanceRatio, final String... fightParams) {

        // The connection passes itself into routing, so the same object is used to unbind when the
        // work ends.
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bindAndRoute(RouteLoader.this, this, service, original, callback,
                        distanceRatio, fightParams);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(BRouterTask.getServicePackage(),
                BRouterTask.getServiceClassName());
        // Flag 1 is Context.BIND_AUTO_CREATE. If the bind is refused, the callback gets null at
        // once on the calling thread; otherwise the work starts from onServiceConnected.
        boolean res = Aplicacion.instance.bindService(serviceIntent, serviceConnection, 1);

        if (!res) {
            BRouterTask.deliverToCallback(callback, null, null);
        }
    }

    public final void routeSegment(Track routed, ArrayList<TrackPoint2> smallPoints,
                              Bundle params, RouteService rs, double currentDistance,
                              double distanceRatio, TrackPath currentPath) {
        // Points sent are thinned: a point is kept once the distance summed since the last kept
        // point, not counting its own, exceeds 150.0. Example: distances 0, 100, 100, 100, 50 keep
        // p0 and p3 (the sum is 200 at i = 3). The final p4 is always appended so the request ends
        // at the chunk's end.
        int nPoints = smallPoints.size();
        ArrayList<TrackPoint2> newPoints = new ArrayList<>();
        TrackPoint2 p0 = smallPoints.get(0);
        newPoints.add(p0);
        double d = p0.distance;

        for (int i = 1; i < nPoints; ++i) {
            TrackPoint2 p = smallPoints.get(i);
            if (d > 150.0) {
                newPoints.add(p);
                d = p.distance;
            } else {
                d += p.distance;
            }
        }

        newPoints.add(smallPoints.get(smallPoints.size() - 1));

        double[] lats = new double[newPoints.size()];
        double[] lons = new double[newPoints.size()];
        for (int j = 0; j < newPoints.size(); ++j) {
            lats[j] = newPoints.get(j).latitude;
            lons[j] = newPoints.get(j).longitude;
        }


        // Removes the previous chunk's coordinates and format before the new ones go in, because
        // the Bundle is shared and the last call left the format at json.
        params.remove("lats");
        params.remove("lons");
        params.remove("trackFormat");
        params.putDoubleArray("lats", lats);
        params.putDoubleArray("lons", lons);
        params.putString("trackFormat", "gpx");
        Track t = null;

        try {
            // Sends two requests for the same points. The GPX answer becomes the track; the JSON
            // answer only adds segment data through BRouterTask.addSegments.
            String trackGpx = rs.getTrack(params);
            params.putString("trackFormat", "json");
            String trackJson = rs.getTrack(params);
            if (trackGpx != null && !this.cancelled) {
                try (InputStream bais = new ByteArrayInputStream(trackGpx.getBytes(StandardCharsets.UTF_8))) {
                    ArrayList<Track> arr = new GpxParser().parseGpx("", bais);
                    if (!arr.isEmpty()) {
                        t = arr.get(0);
                        t.setName(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());

                        // Unreadable JSON drops only that extra data; the parsed GPX track is
                        // still used.
                        try {
                            GeoJson geoJson = (new Gson()).fromJson(trackJson, GeoJson.class);
                            if (geoJson != null) {
                                BRouterTask.addSegments(t, geoJson);
                            }
                        } catch (JsonSyntaxException exc) {
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // a failed request or an unreadable answer falls back to the original points
        }

        if (t != null) {
            // When routed already has points and this piece starts elsewhere, a copy of routed's
            // last point goes in front so the pieces join without a gap. That point also counts in
            // totalDistance below.
            TrackPoint2 lastPoint = routed.getLastPoint();
            if (lastPoint != null) {
                TrackPoint2 firstPointRouted = t.getFirstPoint();
                if (firstPointRouted != null && (firstPointRouted.latitude != lastPoint.latitude || firstPointRouted.longitude != lastPoint.longitude)) {
                    TrackPoint2 nullRoutingPoint = new TrackPoint2(lastPoint.longitude, lastPoint.latitude, lastPoint.altitude, lastPoint.time);
                    t.getSegments().get(0).getPoints().add(0, nullRoutingPoint);
                }
            }

            ElevationTools.fillElevationFromDem(t, true, true);
            t.accumulateSegments();
            // keep the routed segment only if its length stays close to the original one
            if (currentDistance > 0 && Math.abs((currentDistance - t.totalDistance) / currentDistance) < distanceRatio) {
                // Example: a chunk of 2000.0 and a route of 2300.0 give |-300 / 2000| = 0.15,
                // which is accepted only when distanceRatio is above 0.15. A chunk of length 0 is
                // never accepted.
                ArrayList<TrackPath> destinationPaths = new ArrayList<>(routed.getSegments());
                destinationPaths.addAll(t.getSegments());
                routed.setSegments(destinationPaths);
                List<Waypoint> destinationWaypoints = routed.getWaypoints();
                destinationWaypoints.addAll(t.getWaypoints());
                this.mergedDistance += t.totalDistance;
                return;
            }
        }

        // Fallback path. It finds the chunk's first point in currentPath and, at or after it, the
        // last point, by exact coordinates under the path's read lock. The lock is released even
        // if reading throws. end is one past the match so that it can serve as the subList bound.
        TrackPoint2 first = smallPoints.get(0);
        TrackPoint2 last = smallPoints.get(smallPoints.size() - 1);
        TrackPath route = new TrackPath(routed);
        List<TrackPoint2> routePts;
        int start;
        int end;
        try {
            routePts = currentPath.readPoints();
            start = -1;
            end = -1;
            for (int k = 0; k < routePts.size(); k++) {
                TrackPoint2 pt = routePts.get(k);
                if (pt.latitude == first.latitude && pt.longitude == first.longitude) {
                    start = k;
                }
                if (start >= 0 && pt.latitude == last.latitude && pt.longitude == last.longitude) {
                    end = k + 1;
                }
                if (start >= 0 && end >= 0) {
                    break;
                }
            }
        } finally {
            currentPath.releaseReadLock();
        }
        // The points are copied into new TrackPoint2 objects, so the routed track holds its own
        // point instances. When either end isn't found, the path added is empty.
        if (start >= 0 && end > start) {
            ArrayList<TrackPoint2> destinationPoints = new ArrayList(currentPath.getPoints().subList(start, end));
            for (int i = 0; i < destinationPoints.size(); i++) {
                TrackPoint2 otp = destinationPoints.get(i);
                TrackPoint2 ntp = new TrackPoint2(otp.longitude, otp.latitude, otp.altitude, otp.time);
                destinationPoints.set(i, ntp);
            }
            route.setPointsWithDistances(destinationPoints);
        } else {
            route.setPoints(new ArrayList<>());
        }

        TrackPoint2 lastPoint = routed.getLastPoint();
        if (lastPoint != null) {
            TrackPoint2 firstPointRouted = route.firstPoint();
            if (firstPointRouted != null && (firstPointRouted.latitude != lastPoint.latitude || firstPointRouted.longitude != lastPoint.longitude)) {
                TrackPoint2 nullRoutingPoint = new TrackPoint2(lastPoint.longitude, lastPoint.latitude, lastPoint.altitude, lastPoint.time);
                route.getPoints().add(0, nullRoutingPoint);
            }
        }

        ArrayList<TrackPath> destinationPaths = new ArrayList<>(routed.getSegments());
        destinationPaths.add(route);
        routed.setSegments(destinationPaths);
        // Adds the chunk's original length, not the length of the copied points.
        this.routedDistance += currentDistance;
    }
}
