/*
 * Holds one track segment's ordered TrackPoint2 list along with cached statistics, display
 * settings, a lat/lon bounding box and the total length. Each point's distance field holds the
 * distance to its successor, with 0 for the last point. insertPoint and removePoint adjust length
 * incrementally from these values, and setPointsWithDistances recomputes both. A
 * ReentrantReadWriteLock guards the list: readPoints and pointIterator return with the read lock
 * still held. Hit-testing runs addAreaOverlay, then containsPoint as a box filter, then isInside
 * or isNearby; isNearby calls distanceTo, which records nearestPoint for the marker text.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TrackPath extends BaseEnabledItem implements Cloneable, Trackable {
    /**
     * Bounding box stored as {minLat, maxLat, minLon, maxLon}. It is null until first computed and
     * is filled lazily by containsPoint, getCenter and extendBounds.
     */
    public double[] bounds;
    public double ascent;
    public double descent;
    public double averageAltitude;
    public double duration;
    public double distance;
    public int sampleCount;
    public Waypoint marker;
    public Track mapLayer;
    public String name;
    public String description;
    public String subtitle;
    public int colorIndex;
    public double length;
    public long startTime;
    public long endTime;
    /**
     * Vertex closest to the location given in the last distanceTo call, or null when the list was
     * empty. addAreaOverlay reads it for its description.
     */
    public TrackPoint2 nearestPoint;
    public long pausedTime;
    public long movingTime;
    public long maxTime;
    public RoadStyle style;
    public long lastTime;
    public double maxElevX;
    public double maxElevY;
    public double minElevX;
    public double minElevY;
    public double avgSpeed;
    public double avgMovingSpeed;
    public double maxSpeed;
    public double maxSpeedLat;
    public double maxSpeedLon;
    public double upDistance;
    public double downDistance;
    public boolean fillEnabled;
    public List overlays;
    public boolean excluded;
    public boolean showArea;
    public boolean shown;
    public boolean closed;
    /**
     * Guards points. Because the lock is reentrant, a thread holding the write lock may also take
     * the read lock, as reversePoints does through setPoints and computeBounds. A reader cannot
     * upgrade to the write lock.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * -1 means the path is not stored. isUsable saves only when dbId is above -1.
     */
    public long dbId = -1;
    public boolean clipToOthers;
    public boolean closedLoop;
    public boolean selected;
    public int cachedSize;
    /**
     * Starts at the opposite extremes so the first point passed to insertPoint replaces both
     * values.
     */
    public double maxElevation = -Double.MAX_VALUE;
    public double minElevation = Double.MAX_VALUE;

    public int lineColor;
    public List points = new ArrayList();
    public float lineWidth;

    public TrackPath(Track layer) {
        lineWidth = Aplicacion.instance.settings.defaultTrackWidth;
        lineColor = Aplicacion.instance.settings.defaultTrackColor;
        mapLayer = layer;
    }

    /**
     * Holds the read lock only for the single get. An out-of-range index throws after finally
     * releases the lock.
     */
    public TrackPoint2 pointAt(int i) {
        try {
            lock.readLock().lock();
            return (TrackPoint2) this.points.get(i);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Shallow copy: the list is new, but the TrackPoint2 objects are shared.
     */
    public List<TrackPoint2> copyPoints() {
        return new ArrayList(this.points);
    }

    /**
     * Returns an iterator over the points with the read lock held; the caller must call {@link #releaseReadLock()}.
     */
    public Iterator pointIterator() {
        lock.readLock().lock();
        return this.points.iterator();
    }

    /**
     * Cheap bounding-box test. With no points the box stays inverted (min 90, max -90), so the
     * result is false for every location.
     */
    public boolean containsPoint(double lat, double lon) {
        if (bounds == null) {
            computeBounds(false);
        }
        return (lat >= bounds[0] &&
                lat <= bounds[1] &&
                lon >= bounds[2] &&
                lon <= bounds[3]);
    }

    /**
     * Holding the write lock across the whole rebuild keeps readers from seeing the reversed order
     * with stale distances. The nested setPoints and computeBounds reacquire the lock reentrantly.
     */
    public void reversePoints() {
        try {
            lock.writeLock().lock();
            ArrayList nl = new ArrayList(this.points);
            Collections.reverse(nl);
            // Each point's distance now runs to its new successor.
            setPointsWithDistances(nl);

        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Starts from the inverted box {90, -90, 180, -180} so that any point narrows it. For example,
     * points at (10,20) and (12,18) give {10,12,18,20}. The box is rebuilt only when forced or
     * when bounds is null.
     */
    public double[] computeBounds(boolean forceRecalc) {
        if (forceRecalc || bounds == null) {
            bounds = new double[]{90.0, -90.0, 180, -180};
            try {
                Iterator iterator = this.readPoints().iterator();

                while (iterator.hasNext()) {
                    TrackPoint2 point = (TrackPoint2) iterator.next();
                    if (point.latitude < bounds[0]) {
                        bounds[0] = point.latitude;
                    }

                    if (point.latitude > bounds[1]) {
                        bounds[1] = point.latitude;
                    }

                    if (point.longitude < bounds[2]) {
                        bounds[2] = point.longitude;
                    }

                    if (point.longitude > bounds[3]) {
                        bounds[3] = point.longitude;
                    }
                }
            } finally {
                this.releaseReadLock();
            }
        }

        return bounds;
    }

    /**
     * An empty argument stores null, so getOverlays falls back to the empty list. A non-empty list
     * is copied, so later changes by the caller don't show up here.
     */
    public void setOverlays(List overlays) {
        if (!overlays.isEmpty()) {
            this.overlays = new ArrayList(overlays);
        } else {
            this.overlays = null;
        }

    }

    /**
     * Stores the highest elevation and where it occurs. pt and px go to maxElevX and maxElevY,
     * which insertPoint fills with latitude and longitude.
     */
    public void setMaxElevation(double pt, double px, double maxElevation) {
        this.maxElevation = maxElevation;
        this.maxElevX = pt;
        this.maxElevY = px;
    }

    public void setMaxSpeed(double lat, double lon, double maxSpeed) {
        this.maxSpeed = maxSpeed;
        this.maxSpeedLat = lat;
        this.maxSpeedLon = lon;
    }

    public void setMinElevation(double pt, double px, double minElevation) {
        this.minElevation = minElevation;
        this.minElevX = pt;
        this.minElevY = px;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores pts itself, not a copy, so later changes to the caller's list show up here. Bounds
     * are recomputed after the write lock is released; distances and length are left as they are.
     */
    public void setPoints(List pts) {
        try {
            lock.writeLock().lock();
            points = pts;
        } finally {
            lock.writeLock().unlock();
        }
        computeBounds(true);
    }

    /**
     * Gives each point its distance to its successor and the last point 0, then sets length to
     * their sum. For example, A, B, C with AB=100 and BC=50 gives 100, 50, 0 and length 150. The
     * first loop pass measures pts[0] against itself, which yields 0. An empty list leaves length
     * unchanged.
     */
    public void setPointsWithDistances(List pts) {
        if (!pts.isEmpty()) {
            TrackPoint2 last = (TrackPoint2) pts.get(0);
            last.distance = 0.0;
            double totalDistance = 0.0;

            for (Object o : pts) {
                TrackPoint2 seg = (TrackPoint2) o;
                totalDistance += last.distance = GeoMath.haversineDistance(seg.latitude, seg.longitude, last.latitude, last.longitude);
                last = seg;
            }

            last.distance = 0.0;
            length = totalDistance;
        }

        setPoints(pts);
    }

    /**
     * Does nothing when the track has fewer than minimumSize points. Otherwise it keeps points 0,
     * 2, 4, ... up to index size-2, plus the final point, and sets each kept point's distance to
     * the next kept one. Size 5 keeps 0, 2, 4; size 4 keeps 0, 2, 3.
     */
    public void simplify(int minimumSize) {
        try {
            lock.writeLock().lock();
            List curpoints = points;
            int size = size();
            // Returning inside the try is fine because finally still releases the write lock.
            if (size < minimumSize) return;
            ArrayList nl = new ArrayList();
            TrackPoint2 lastEvenPoint = null;

            for (int i = 0; i < size - 1; i += 2) {
                TrackPoint2 current = (TrackPoint2) curpoints.get(i);
                nl.add(current);
                if (lastEvenPoint != null) {
                    lastEvenPoint.distance = GeoMath.haversineDistance(
                            lastEvenPoint.latitude, lastEvenPoint.longitude,
                            current.latitude, current.longitude);
                }
                lastEvenPoint = current;
            }

            TrackPoint2 lastPoint = (TrackPoint2) curpoints.get(size - 1);
            // When size is odd the loop already ended on the final point, and this check keeps it
            // from being added twice.
            if (lastEvenPoint != null && lastEvenPoint != lastPoint) {
                nl.add(lastPoint);
                lastEvenPoint.distance = GeoMath.haversineDistance(
                        lastEvenPoint.latitude, lastEvenPoint.longitude,
                        lastPoint.latitude, lastPoint.longitude);
            }

            this.points = nl;
            this.cachedSize = size();

        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the point list with the read lock held; the caller must call {@link #releaseReadLock()}.
     */
    public List<TrackPoint2> readPoints() {
        lock.readLock().lock();
        return this.points;
    }

    /**
     * Adds this path's marker to output when (lat, lon) lies inside the closed area or close
     * enough to the line, with the bounding box as a first filter. The marker Waypoint is created
     * once and reused; its description and altitude are refreshed on every hit.
     */
    public void addAreaOverlay(List output, double lat, double lon, double maxDistance) {
        if (containsPoint(lat, lon)) {
            boolean nearby = false;
            if (!isInside(lat, lon)) {
                // isNearby runs distanceTo, which sets nearestPoint. The nearby description below
                // relies on that call having happened in this invocation.
                nearby = isNearby(lat, lon, maxDistance);
                if (!nearby) return;
            }
            if (marker == null) {
                String userMsg = "";
                if (name != null) userMsg += name;
                if (mapLayer != null && !mapLayer.getDescription().isEmpty()) {
                    userMsg += "\n(" + mapLayer.getDescription() + ")";
                }
                marker = new Waypoint(mapLayer, 0, 0, lon, lat, 0, new Date(), 48, userMsg, "");
                marker.markerType = Waypoint.OVERLAY.POLYGON;
                marker.setOverlays(getOverlays());
                marker.trackPath = this;
            }
            // A point inside the area never takes this branch, because nearby stays false for it,
            // so it gets the area text instead.
            if (nearby && nearestPoint != null) {
                String closestDesc = description != null ? description + "<br/>" : "";
                Aplicacion app = Aplicacion.instance;
                closestDesc += app.getString(R.string.closed_pt,
                        CoordinateFormatter.formatLatitude(nearestPoint.latitude, Aplicacion.instance.settings.coordFormat, true),
                        CoordinateFormatter.formatLongitude(nearestPoint.longitude, Aplicacion.instance.settings.coordFormat, true),
                        TrackStatsPanel.altitude(nearestPoint.altitude, app.settings),
                        nearestPoint.time > 0 ? new Date(nearestPoint.time).toString() : "");
                marker.setDescription(closestDesc);
            } else {
                String explainArea = "";
                if (showArea || closedLoop)
                    explainArea = Aplicacion.instance.getString(R.string.area_inside, AreaCalculator.calculateArea(this));
                String fullExplain = description != null ? description + "<br/>" + explainArea : explainArea;
                marker.setDescription(fullExplain);
            }
            marker.altitude = CompositeElevationProvider.getDefault().getElevation(lat, lon);
            output.add(marker);

        }
    }

    /**
     * Inserts evenly spaced points on any leg longer than 20 in GeoMath.haversineDistance units. A
     * leg of 50 gives (int)(50/20)=2 new points, at 1/3 and 2/3 of the way. Latitude, longitude
     * and time are interpolated linearly. Altitude is linear too, unless onlineInterpolation asks
     * the default elevation provider instead.
     */
    public void densify(boolean onlineInterpolation) {
        int n = this.size();
        // n is read before the read lock is taken. A list with fewer than two points has no legs
        // to fill.
        if (n < 2) return;
        ArrayList nl = new ArrayList();
        try {
            List pts = this.readPoints();
            final double maxInterval = 20.0;
            TrackPoint2 lastPoint = (TrackPoint2) pts.get(0);
            nl.add(lastPoint);

            for (int i = 1; i < n; i++) {
                TrackPoint2 currentPoint = (TrackPoint2) pts.get(i);
                double distance = GeoMath.haversineDistance(lastPoint.latitude, lastPoint.longitude, currentPoint.latitude, currentPoint.longitude);
                if (distance > maxInterval) {
                    int numSubdivisions = (int) (distance / maxInterval);
                    double dLat = (currentPoint.latitude - lastPoint.latitude) / (double) (numSubdivisions + 1);
                    double dLon = (currentPoint.longitude - lastPoint.longitude) / (double) (numSubdivisions + 1);
                    float dElevation = (currentPoint.altitude - lastPoint.altitude) / (float) (numSubdivisions + 1);
                    long dTime = (currentPoint.time - lastPoint.time) / (long) (numSubdivisions + 1);
                    TrackPoint2 previousPt = lastPoint;
                    for (int j = 1; j <= numSubdivisions; j++) {
                        double newLon = lastPoint.longitude + (j * dLon);
                        double newLat = lastPoint.latitude + (j * dLat);
                        float newElevation;
                        if (onlineInterpolation) {
                            newElevation = CompositeElevationProvider.getDefault().getElevation(newLat, newLon);
                        } else {
                            newElevation = lastPoint.altitude + j * dElevation;
                        }
                        // A provider result at or below -9999 falls back to the linear altitude.
                        if (newElevation <= -9999) {
                            newElevation = lastPoint.altitude + j * dElevation;
                        }
                        long newTime = lastPoint.time + (j * dTime);
                        TrackPoint2 newPoint = new TrackPoint2(newLon, newLat, newElevation, newTime, previousPt);
                        previousPt = newPoint;
                        nl.add(newPoint);
                    }
                    // The last inserted point becomes the predecessor, so the distance set below
                    // runs from the nearest new point to currentPoint, not from the start of the
                    // leg.
                    lastPoint = previousPt;
                }

                nl.add(currentPoint);
                lastPoint.distance = GeoMath.haversineDistance(lastPoint.latitude, lastPoint.longitude, currentPoint.latitude, currentPoint.longitude);
                lastPoint = currentPoint;
            }
        } finally {
            // The read lock must be dropped before setPoints, because a ReentrantReadWriteLock
            // reader cannot take the write lock and would block forever.
            this.releaseReadLock();
        }

        this.setPoints(nl);
    }

    /**
     * A pos above the size is clamped to an append. The predecessor's old distance is taken out of
     * length and replaced by its distance to pt. If pt has a successor, pt's distance to it is
     * added. Inserting P between A and B with AB=100 changes length by AP+PB-100.
     */
    public void insertPoint(TrackPoint2 pt, int pos) {
        try {
            lock.writeLock().lock();
            int length = points.size();
            if (pos > length) pos = length;
            points.add(pos, pt);
            if (pos > 0) {
                TrackPoint2 prev = (TrackPoint2) points.get(pos - 1);
                this.length -= prev.distance;
                prev.distance = GeoMath.haversineDistance(prev.latitude, prev.longitude, pt.latitude, pt.longitude);
                this.length += prev.distance;
            }
            if (pos < length) {
                TrackPoint2 next = (TrackPoint2) points.get(pos + 1);
                pt.distance = GeoMath.haversineDistance(next.latitude, next.longitude, pt.latitude, pt.longitude);
                this.length += pt.distance;
            }

        } finally {
            lock.writeLock().unlock();
        }
        // Elevation extremes and bounds are updated after the lock is released. They only ever
        // widen, so an insertion never shrinks them.
        if (pt.altitude > maxElevation) {
            maxElevation = pt.altitude;
            maxElevX = pt.latitude;
            maxElevY = pt.longitude;
        }
        if (pt.altitude < minElevation) {
            minElevation = pt.altitude;
            minElevX = pt.latitude;
            minElevY = pt.longitude;
        }
        extendBounds(pt);
    }

    /**
     * Renames the path and, when it has a database id, queues a background save. The return value
     * tells whether the path is stored.
     */
    @Override
    public boolean isUsable(String name) {
        setName(name);
        if (this.dbId > -1) {
            TrackDbOps.saveWaypointInBackground(this);
        }
        return this.dbId > -1;
    }

    /**
     * A point older than the current last point either takes the last point's time, when
     * adjustEarlyTime is set, or is dropped. A dropped point still releases the lock through
     * finally but skips extendBounds.
     */
    public void appendPoint(TrackPoint2 pt, boolean adjustEarlyTime) {
        try {
            lock.writeLock().lock();
            int lastIndex = points.size();
            if (lastIndex > 0) {
                TrackPoint2 previous = (TrackPoint2) points.get(lastIndex - 1);
                if (previous.time > pt.time) {
                    if (adjustEarlyTime) {
                        pt.time = previous.time;
                    } else {
                        return;
                    }
                }
                // The old last point now has a successor, so its distance becomes the leg to pt.
                previous.distance = GeoMath.haversineDistance(previous.latitude, previous.longitude, pt.latitude, pt.longitude);

            }
            points.add(pt);
        } finally {
            lock.writeLock().unlock();
        }
        extendBounds(pt);
    }

    /**
     * Midpoint of the bounding box. For a path without points the inverted box averages to (0, 0).
     */
    @Override
    public double[] getCenter() {
        double[] boundaries = computeBounds(false);
        return new double[]{(boundaries[0] + boundaries[1]) / 2, (boundaries[2] + boundaries[3]) / 2};
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * Widens the cached box to include pt. If there is no box yet, it builds one from the whole
     * list, which already holds pt in both callers. The result is then passed on to the owning
     * layer.
     */
    public final void extendBounds(TrackPoint2 pt) {
        if (bounds == null) {
            computeBounds(false);
        } else {
            if (pt.latitude < bounds[0]) {
                bounds[0] = pt.latitude;
            }
            if (pt.latitude > bounds[1]) {
                bounds[1] = pt.latitude;
            }

            if (pt.longitude < bounds[2]) {
                bounds[2] = pt.longitude;
            }
            if (pt.longitude > bounds[3]) {
                bounds[3] = pt.longitude;
            }
        }
        if (mapLayer != null) {
            mapLayer.extendBounds(bounds);
        }
    }

    @Override
    public void addOverlay(MediaOpener overlayData) {
        if (overlays == null) {
            overlays = new ArrayList();
        }
        overlays.add(overlayData);
    }

    /**
     * Needs more than three points and an exact coordinate match between the first and last point.
     * It only ever sets closedLoop and closed, never clears them.
     */
    public void checkClosed() {
        try {
            lock.readLock().lock();
            int length = points.size();
            if (length > 3) {
                TrackPoint2 first = (TrackPoint2) points.get(0);
                TrackPoint2 lastPoint = (TrackPoint2) points.get(length - 1);
                if (first.latitude == lastPoint.latitude && first.longitude == lastPoint.longitude) {
                    closedLoop = true;
                    closed = true;
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The distance is divided by pixelSizeMeter and compared with Track.NEARBY_RATIO;
     * addAreaOverlay passes its maxDistance here. An excluded path or a non-positive divisor
     * returns false.
     */
    public boolean isNearby(double lat, double lon, double pixelSizeMeter) {
        if (excluded || pixelSizeMeter <= 0) return false;
        double distance = distanceTo(lat, lon);
        return distance / pixelSizeMeter < Track.NEARBY_RATIO;
    }

    /**
     * Only closed loops have an inside. With clipToOthers, excluded paths that follow this one in
     * the layer's segment list act as holes. The scan stops at the first following path that is
     * not excluded, so segments [this, E1, E2, N] with E1 and E2 excluded check E1 and E2 only.
     */
    public boolean isInside(double lat, double lon) {
        if (excluded) {
            return false;
        }
        if (closedLoop) {
            boolean inside = isInsidePolygon(lat, lon);
            if (inside && mapLayer != null && clipToOthers) {
                List tracks = mapLayer.getSegments();
                int index = tracks.indexOf(this);
                if (index >= 0) {
                    // following excluded paths cut holes into this one
                    for (int i = index + 1; i < tracks.size(); i++) {
                        TrackPath t = (TrackPath) tracks.get(i);
                        if (!t.excluded) {
                            return inside;
                        }
                        if (t.isInsidePolygon(lat, lon)) {
                            return false;
                        }
                    }
                }
            }
            return inside;
        }
        return false;
    }

    /**
     * Even-odd ray casting, with longitude as x and latitude as y. Each pass tests the edge from
     * point last to point i, beginning with the closing edge from the final point to the first.
     * The division never sees equal latitudes, because && evaluates it only when the two latitudes
     * straddle the query latitude.
     */
    public final boolean isInsidePolygon(double latitude, double longitude) {
        try {
            List points = readPoints();
            boolean inside = false;
            int length = points.size();
            int last = length - 1;
            for (int i = 0; i < length; i++) {
                TrackPoint2 ti = (TrackPoint2) points.get(i);
                TrackPoint2 tj = (TrackPoint2) points.get(last);
                if (((ti.latitude > latitude) != (tj.latitude > latitude)) && (longitude < (tj.longitude - ti.longitude) * (latitude - ti.latitude) / (tj.latitude - ti.latitude) + ti.longitude)) {
                    inside = !inside;
                }
                last = i;
            }
            return inside;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Copies display and area flags only. Points, name, description and statistics stay as they
     * are.
     */
    public void copySettings(TrackPath srcPath) {
        closedLoop = srcPath.closedLoop;
        showArea = srcPath.showArea;
        lineWidth = srcPath.lineWidth;
        colorIndex = srcPath.colorIndex;
        lineColor = srcPath.lineColor;
        shown = srcPath.shown;
        clipToOthers = srcPath.clipToOthers;
        excluded = srcPath.excluded;
        fillEnabled = srcPath.fillEnabled;
        closed = srcPath.closed;
    }

    /**
     * Subtracts the removed point's leg and its predecessor's leg from length. The predecessor is
     * then linked to the new neighbour, or given 0 if the removed point was last. For A, B, C with
     * AB=100, BC=50 and AC=130, removing B takes length from 150 to 130.
     */
    public void removePoint(int index) {
        try {
            lock.writeLock().lock();
            TrackPoint2 removed = (TrackPoint2) points.remove(index);
            this.length -= removed.distance;
            if (index > 0) {
                TrackPoint2 prev = (TrackPoint2) points.get(index - 1);
                this.length -= prev.distance;
                if (index < points.size()) {
                    TrackPoint2 next = (TrackPoint2) points.get(index);
                    prev.distance = GeoMath.haversineDistance(prev.latitude, prev.longitude, next.latitude, next.longitude);
                } else {
                    prev.distance = 0.0;
                }
                this.length += prev.distance;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * With duplicatePointList, each TrackPoint2 is cloned; otherwise the copy gets a new list
     * holding the same point objects. If cloning is refused, a fresh path for the same layer with
     * the default width and color is returned.
     */
    public TrackPath copy(boolean duplicatePointList) {
        try {
            TrackPath p = (TrackPath) super.clone();
            if (duplicatePointList) {
                ArrayList pl = new ArrayList();
                for (Object o : p.points) {
                    TrackPoint2 pt = (TrackPoint2) o;
                    pl.add(pt.clone());
                }
                p.points = pl;
            } else {
                p.points = new ArrayList(this.points);
            }
            return p;
        } catch (CloneNotSupportedException e) {
            return new TrackPath(mapLayer);
        }

    }

    public void releaseReadLock() {
        lock.readLock().unlock();
    }

    @Override
    public void setDescription(String strLines) {
        this.description = strLines;
    }

    /**
     * Writes the inherited enabled flag, not the shown field.
     */
    @Override
    public void setVisible(boolean shown) {
        this.enabled = shown;
    }

    public int size() {
        return this.points.size();
    }

    /**
     * Returns the live list, or an immutable empty list when none is set.
     */
    public List<MediaOpener> getOverlays() {
        return (List) (overlays == null ? Collections.emptyList() : overlays);
    }

    /**
     * Returns null when the list is empty, as lastPoint does.
     */
    public TrackPoint2 firstPoint() {
        try {
            lock.readLock().lock();
            return points.isEmpty() ? null : (TrackPoint2) points.get(0);
        } finally {
            lock.readLock().unlock();
        }
    }

    public TrackPoint2 lastPoint() {

        try {
            TrackPoint2 last = null;
            lock.readLock().lock();
            int length = points.size();
            if (length > 0) {
                last = (TrackPoint2) points.get(length - 1);
            }
            return last;
        } finally {
            lock.readLock().unlock();
        }

    }

    public String getName() {
        return this.name;
    }

    /**
     * First picks the nearest vertex by aspect-corrected squared distance, which is cheap to
     * compare. It then measures the haversine distance to that vertex and the distances to the
     * segments on either side, keeping the smallest. With no points it returns Double.MAX_VALUE
     * and sets nearestPoint to null.
     */
    public double distanceTo(double lat, double lon) {
        double nearestDistance = Double.MAX_VALUE;
        double aspectRatio = GeoMath.latLonAspect(lat, lon);
        int nearestIdx = 0;
        TrackPoint2 nearest = null;
        try {
            List pts = readPoints();
            int numPoints = pts.size();
            for (int i = 0; i < numPoints; i++) {
                TrackPoint2 point = (TrackPoint2) pts.get(i);
                double dist = GeoMath.squaredDistance(lat, lon, point.latitude, point.longitude, aspectRatio);
                if (dist < nearestDistance) {
                    nearestDistance = dist;
                    nearest = point;
                    nearestIdx = i;
                }
            }
            if (nearest != null) {
                double distToNearest = GeoMath.haversineDistance(nearest.latitude, nearest.longitude, lat, lon);
                if (nearestIdx > 0) {
                    TrackPoint2 last = (TrackPoint2) pts.get(nearestIdx - 1);
                    double distSeg = RouteNavigator.segmentDistance(nearest, last, lat, lon);
                    if (distSeg < distToNearest) distToNearest = distSeg;
                }
                if (nearestIdx < numPoints - 1) {
                    TrackPoint2 next = (TrackPoint2) pts.get(nearestIdx + 1);
                    double distSeg = RouteNavigator.segmentDistance(nearest, next, lat, lon);
                    if (distSeg < distToNearest) distToNearest = distSeg;
                }
                nearestDistance = distToNearest;
            }

        } finally {
            releaseReadLock();
        }
        // Stored for addAreaOverlay, which reads it right after isNearby.
        this.nearestPoint = nearest;
        return nearestDistance;
    }

    public List<TrackPoint2> getPoints() {
        return points;
    }
}
