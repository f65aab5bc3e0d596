/*
 * Models a recorded track or route as an ordered list of segments (TrackPath) plus waypoints,
 * extra waypoints, media overlays, cached geographic bounds, extreme-value markers and summary
 * statistics. Most mutators build a new segment or waypoint list and swap it in rather than
 * editing the list in place, so a reader iterating the old list keeps a stable snapshot. The last
 * segment is normally the current one, and startNewSegment appends a fresh one only when the
 * current one already holds points. Point data is read through each segment's readPoints(), always
 * paired with releaseReadLock() in a finally block. Setting an extreme (highest, lowest, fastest
 * point) notifies the registered ExtremeListeners.
 */
package unnamed;

import android.os.Bundle;
import android.text.format.DateFormat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Object.clone() is shallow, so copy() replaces the waypoint and segment lists and the bounds
 * array; listeners, overlays, extras and the other lists stay shared with the original.
 */
public class Track extends BaseEnabledItem implements Cloneable, Trackable {

    /**
     * Read once, when the class is initialised, from the icon scale setting times 20; a later
     * change of the setting does not alter it, and Aplicacion.instance must already exist at that
     * point.
     */
    public static final double DEFAULT_ICON_SIZE = Aplicacion.instance.settings.iconScale * 20f;
    /**
     * A path is near a tap when it passes within this many pixels of it.
     */
    public static final double NEARBY_RATIO = 30;
    /**
     * Taken from the session's rolling resistance in the constructor and passed on by
     * copyMetadata.
     */
    public float sessionValue;
    public String description = "";
    public int typeId;
    public Date date;
    public String folder;
    public String name;
    public String sourceName;
    public String sourcePath;
    public String extraInfo;

    public int category;
    public String symbolName;

    /**
     * -1 marks a track with no database row; isSameTrack compares ids only when both are at least
     * 0, and isUsable stores only when this is above -1.
     */
    public long dbId = -1;
    public long folderId = -1;
    public long groupId = -1;
    public long ownerId = -1;

    public String key;
    /**
     * Four values {minLat, maxLat, minLon, maxLon}; null means not computed yet. computeBounds
     * starts from the inverted box {90, -90, 180, -180}, so a track with no points or waypoints
     * keeps an empty box that contains no position.
     */
    public double[] bounds;
    public double maxSpeed;
    /**
     * Both start at the opposite extreme so the first real elevation replaces them; resetExtremes
     * restores these values.
     */
    public double maxElevation = -Double.MAX_VALUE;
    public double minElevation = Double.MAX_VALUE;
    public double minAltLimit = 999;
    public double maxAltLimit = 999;
    public Waypoint maxAltWaypoint;
    public Waypoint minAltWaypoint;
    public Waypoint maxSpeedWaypoint;
    public Waypoint selectedWaypoint;
    public void setSelectedWaypoint(Waypoint waypoint) { selectedWaypoint = waypoint; }
    public int order;
    public double timeOffset;
    public int flags;
    /**
     * Navigation state of a loaded route: 0 none, 1 its pending part is shown.
     */
    public int status;
    /**
     * setPending(null) also drops cachedSegments.
     */
    public List pending;
    /**
     * Replaced by a new list on add, remove, replace, move and reverse; setWaypoints is the
     * exception and keeps the caller's list as given.
     */
    public List waypoints = new ArrayList();
    public List segments = new ArrayList();
    /**
     * Normally the last entry of segments; clear() can leave it null until startNewSegment() runs.
     */
    public TrackPath current;
    /**
     * Cache for mergedSegments, reused while the track's total point count still equals
     * cachedCount.
     */
    public List cachedSegments;
    public int cachedCount;
    public List extraWaypoints;
    public List overlays;
    /**
     * Created on the first addListener; equal listeners are not added twice.
     */
    public ArrayList listeners;
    public double factor;
    public long startTime;
    public long endTime;
    public double totalDistance;
    public long createdTime;
    public long modifiedTime;
    public double elevationGain;
    public double totalAscent;
    public double totalDescent;
    public double avgSpeed;
    public double avgMovingSpeed;
    /**
     * Summed over the segments, in milliseconds: recorded time, time stopped, time going up and
     * time going down.
     */
    public long totalTime;
    public long stoppedTime;
    public long ascentTime;
    public long descentTime;
    public double ascentDistance;
    public double descentDistance;
    public double durationSum;
    public double averageAltitudeSum;
    public int stepCount;
    /**
     * Columns of the tracks table: start position (999 when unknown), place, server and Strava
     * ids, owner, difficulty and direction.
     */
    public double lat = 999;
    public double lon = 999;
    public String city;
    public String country;
    public long serverId = -1;
    public String user;
    public long userId = -1;
    public long stravaId = -1;
    public int difficulty;
    public String direction;
    public HeartRateZones heartRateZones;
    public List slopeSegments;
    /**
     * Set once an importer has finished filling the track.
     */
    public boolean loaded;
    /**
     * How the line is coloured: 0 plain, 1 by slope, 2 by sensor value, 3 by surface.
     */
    public int colorMode;
    /** 1 while the route planner is building this route, else 0. */
    public int editMode;
    public ModalityData modalityData;
    public Bundle extras;

    public Track() {
        this(new Date());
    }

    public Track(Date date) {
        // The default name is the date formatted with the same pattern buildFileName falls back
        // to.
        this(DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString(), date);
    }

    public Track(String name, Date date) {
        this.date = date;
        this.name = name;
        Aplicacion aplicacion = Aplicacion.instance;
        typeId = aplicacion.settings.defaultTrackType;
        sessionValue = aplicacion.getSession().getRollingResistance();
        // A new track therefore always starts with one empty segment as current.
        startNewSegment();
    }

    /**
     * Recomputes the stored statistics from the segments through SeriesStatsUtils.
     */
    public void accumulate() {
        SeriesStatsUtils.accumulateValues(this);
    }

    public void setFolder(String folder) {
        this.folder = folder;
        // The waypoint list is not replaced here; each waypoint object is changed in place.
        for (Waypoint w : (List<Waypoint>) waypoints) {
            w.setFolder(folder);
        }
    }

    public void setModalityData(ModalityData data) {
        // A ModalityData whose modality is null is stored as null, so getModalityData never
        // returns one with an empty modality.
        this.modalityData = data != null && data.modality == null ? null : data;
    }

    public TrackPath getCurrent() {
        return current;
    }

    /**
     * The elevation is also stored in the marker's altitude field. An existing marker is updated in
     * place, and listeners are told only after the update.
     */
    public void setMaxAltitude(double lat, double lon, double alt) {
        maxElevation = alt;
        // Converted by altitudeFactor and printed with grouping and one decimal, e.g. alt 1234.56
        // with factor 1 gives 1234.6 with a group separator before the unit; separators follow
        // fallbackLocale.
        String label = String.format(Aplicacion.fallbackLocale, "%,.1f %s", Aplicacion.instance.settings.altitudeFactor * alt, Aplicacion.instance.settings.altitudeUnit);
        if (maxAltWaypoint == null) {
            // The constructor takes longitude before latitude.
            maxAltWaypoint = new Waypoint(null, 0, 0, lon, lat, (float) alt, null, 0, label, null);
        } else {
            maxAltWaypoint.latitude = lat;
            maxAltWaypoint.longitude = lon;
            maxAltWaypoint.altitude = (float) alt;
            maxAltWaypoint.setLabel(label);
        }
        // Fired after the marker has its new position and label, so listeners read the updated
        // values.
        fireExtreme(Extreme.MAXALT);
    }

    public List<MediaOpener> getOverlays() {
        // Never returns null: with no overlays an empty immutable list is returned.
        return overlays == null ? Collections.emptyList() : overlays;
    }

    public void setMaxSpeed(double lat, double lon, double speed) {
        maxSpeed = speed;
        // maxSpeed keeps the raw value; only the label is scaled by the speed converter into the
        // display unit.
        String label = String.format(Aplicacion.fallbackLocale, "%,.1f %s", Aplicacion.instance.settings.speedConverter.scale(speed), Aplicacion.instance.settings.speedUnit);
        if (maxSpeedWaypoint == null) {
            maxSpeedWaypoint = new Waypoint(null, 0, 0, lon, lat, 0.0f, null, 0, label, null);
        } else {
            maxSpeedWaypoint.latitude = lat;
            maxSpeedWaypoint.longitude = lon;
            maxSpeedWaypoint.setLabel(label);
        }
        fireExtreme(Extreme.MAXSPEED);
    }

    /**
     * A blank or null name falls back to the formatted date; when appendDate is set a
     * "__yyyyMMdd_HHmm" stamp is added. The extension is added after trimString so trimming never
     * touches it.
     */
    public String buildFileName(String ext) {
        String fileName = name;
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = DateFormat.format("yyyy-MM-dd kk:mm:ss", getDate()).toString();
        }
        if (Aplicacion.instance.settings.appendDate) {
            fileName += DateFormat.format("__yyyyMMdd'_'HHmm", getDate()).toString();
        }
        fileName = FileUtils.trimString(fileName);
        fileName += ext;
        return fileName;
    }

    public void setMinAltitude(double lat, double lon, double alt) {
        minElevation = alt;
        String label = String.format(Aplicacion.fallbackLocale, "%,.1f %s", Aplicacion.instance.settings.altitudeFactor * alt, Aplicacion.instance.settings.altitudeUnit);
        if (minAltWaypoint == null) {
            minAltWaypoint = new Waypoint(null, 0, 0, lon, lat, (float) alt, null, 0, label, null);
        } else {
            minAltWaypoint.latitude = lat;
            minAltWaypoint.longitude = lon;
            minAltWaypoint.altitude = (float) alt;
            minAltWaypoint.setLabel(label);
        }
        fireExtreme(Extreme.MINALT);
    }

    /**
     * Sums, for every waypoint and every point, (latitude + longitude + altitude) times 100000
     * truncated to a long. A point at 40.1, -3.2, 600 adds 63,690,000.
     */
    public long computeChecksum() {
        long cs = 0;
        for (Waypoint w : (List<Waypoint>) waypoints) {
            cs += (long) ((w.latitude + w.longitude + w.altitude) * 100000);
        }
        for (TrackPath p : (List<TrackPath>) segments) {
            try {
                for (TrackPoint2 pt : p.readPoints()) {
                    cs += (long) ((pt.latitude + pt.longitude + pt.altitude) * 100000);
                }
            } finally {
                // Runs even if reading throws, so the segment's read lock is never left held.
                p.releaseReadLock();
            }
        }
        return cs;
    }

    public void setName(String name) {
        // null is stored as an empty string.
        this.name = name == null ? "" : name;
    }

    public ModalityData getModalityData() {
        return modalityData;
    }

    /**
     * Copies the list and points every segment's mapLayer at this track. current is cleared first
     * on an empty list so startNewSegment creates a new segment instead of reusing the old one;
     * current then becomes the last entry and totals and bounds are recomputed.
     */
    public synchronized void setSegments(List segments) {
        this.segments = new ArrayList(segments);
        for (Object s : segments) {
            ((TrackPath) s).mapLayer = this;
        }
        if (this.segments.isEmpty()) {
            this.current = null;
            startNewSegment();
        }
        this.current = (TrackPath) this.segments.get(this.segments.size() - 1);
        SeriesStatsUtils.accumulateTotals(this);
        computeBounds(true);
    }

    /**
     * dist en km
     *
     * @param distKm
     */
    public double[] pointAtDistance(double distKm) {
        // Converts to metres and first finds the segment in which the cumulative length reaches
        // that distance, rewinding acum to the start of that segment. With segments of 500 m and
        // 800 m and distKm 0.9, dist is 900, the second segment is chosen and acum restarts at
        // 500.
        double dist = 1000 * distKm;
        double acum = 0;
        TrackPath seg = null;
        for (TrackPath s : getSegments()) {
            acum += s.length;
            if (acum >= dist) {
                acum -= s.length;
                seg = s;
                break;
            }
        }
        if (seg != null) {
            List<TrackPoint2> pts = seg.getPoints();
            // Adds each point's distance until the target is reached and returns the following
            // point when there is one and dist is above 0, else that point; distKm 0 yields the
            // first point. Returns null when the distance is beyond the track or the segment has
            // no points.
            for (int i = 0; i < pts.size(); i++) {
                TrackPoint2 p = pts.get(i);
                acum += p.distance;
                if (acum >= dist) {
                    if (i < pts.size() - 1 && dist > 0) {
                        TrackPoint2 p2 = pts.get(i + 1);
                        return new double[]{p2.latitude, p2.longitude};
                    }
                    return new double[]{p.latitude, p.longitude};
                }
            }
        }
        return null;
    }

    public void setPending(List s) {
        // Dropping the pending list also drops the merged-segment cache.
        pending = s;
        if (s == null) {
            cachedSegments = null;
        }
    }

    public Bundle getExtras() {
        return extras;
    }

    /**
     * Creates the Bundle on first use, so callers can put values without a null check.
     */
    public Bundle ensureExtras() {
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        return extras;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getName() {
        return this.name;
    }

    public void setSourcePath(String s) {
        this.sourcePath = s;
    }

    public List<TrackPath> getSegments() {
        // Wraps the list held at this moment; since mutators swap in new lists, the view keeps
        // showing the old segments after a change.
        return Collections.unmodifiableList(this.segments);
    }

    public void showAllSegments() {
        for (Object o : this.segments) {
            ((TrackPath) o).setVisible(true);
        }
    }

    /**
     * Builds the slope segments that slope colouring uses.
     */
    public void computeSlopes() {
        setSlopeSegments(SlopeSegments.buildSlopeSegments(this));
    }

    public List<SlopeSegment> getSlopeSegments() {
        return slopeSegments;
    }

    public void setSlopeSegments(List slopeSegments) {
        this.slopeSegments = slopeSegments;
    }

    /**
     * Every point of every segment, in order, in a new list.
     */
    public List<TrackPoint2> getPoints() {
        // Each segment is read under its read lock, released in finally. The points are shared,
        // not copied, and segment boundaries are lost in the flat list.
        List all = new ArrayList();
        for (TrackPath p : (List<TrackPath>) segments) {
            try {
                all.addAll(p.readPoints());
            } finally {
                p.releaseReadLock();
            }
        }
        return all;
    }

    public void reset() {
        // Clears only the navigation status; all data stays.
        status = 0;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Appends the segments (copy-on-write), dropping a still empty current segment first; the
     * last one becomes current.
     */
    public synchronized void addSegments(List<TrackPath> added) {
        // An empty argument returns before anything changes, so an empty current segment survives.
        // Bounds are recomputed but, unlike setSegments, totals are not.
        if (added.isEmpty()) {
            return;
        }
        List arr = new ArrayList(this.segments);
        if (current != null && current.size() == 0) {
            arr.remove(current);
        }
        for (TrackPath p : added) {
            p.mapLayer = this;
            arr.add(p);
        }
        this.segments = arr;
        this.current = (TrackPath) arr.get(arr.size() - 1);
        computeBounds(true);
    }

    public void addOverlays(List<MediaOpener> list) {
        for (MediaOpener o : list) {
            addOverlay(o);
        }
    }

    /**
     * Replaces all segments by one segment holding these points.
     */
    public void setPoints(List<TrackPoint2> points) {
        // The points get their distances computed by the new segment before setSegments installs
        // it.
        TrackPath path = new TrackPath(this);
        path.setPointsWithDistances(points);
        setSegments(Collections.singletonList(path));
    }

    /**
     * null makes the next use compute them again.
     */
    public void setBounds(double[] bounds) {
        this.bounds = bounds;
    }

    /**
     * Time of the point at index, counting the points of all segments in order; 0 past the end.
     */
    public long getTime(int index) {
        // Walks segments subtracting their sizes; with segments of 3 and 5 points, index 4 becomes
        // 1 in the second segment.
        for (TrackPath p : (List<TrackPath>) segments) {
            int n = p.size();
            if (index < n) {
                return p.pointAt(index).time;
            }
            index -= n;
        }
        return 0;
    }

    public HeartRateZones getHeartRateZones() {
        return heartRateZones;
    }

    public void setExtraWaypoints(ArrayList l) {
        extraWaypoints = l;
    }

    public List getPending() {
        return pending;
    }

    /**
     * The caller's list is kept as given, and trackId and bounds are not updated here, unlike
     * addWaypoint.
     */
    public void setWaypoints(List<Waypoint> waypoints) {
        for (Waypoint waypoint : waypoints) {
            waypoint.track = this;
            waypoint.setFolder(this.folder);
        }
        this.waypoints = waypoints;
    }

    public boolean isSameTrack(Track t) {
        // Stored tracks compare by database id only. Otherwise point count, a non-null equal key,
        // the first point and the waypoint count must all match; a track with no points is never
        // the same.
        if (this.dbId >= 0 && t.dbId >= 0) {
            return this.dbId == t.dbId;
        }
        TrackPoint2 tp1 = this.getFirstPoint();
        return t.size() == this.size() && this.key != null
                && this.key.equals(t.key)
                && tp1 != null
                && tp1.isSameAs(t.getFirstPoint()) && this.waypoints.size() == t.waypoints.size();
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * Each pass gives every segment a budget of size divided by the segment count, e.g. 1000 over
     * 3 segments gives 333 each. Passes repeat while the total is still at or above size and stop
     * as soon as a pass does not reduce it, so the result can stay above size.
     */
    public void simplify(int size) {
        List<TrackPath> paths = this.segments;
        while (size() >= size) {
            int before = size();
            for (TrackPath p : paths) {
                simplifySegment(p, size / paths.size());
            }
            if (size() >= before) {
                break;
            }
        }
    }

    public String getKey() {
        return key;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void simplifySegment(TrackPath p, int size) {
        p.simplify(size);
    }

    public String getTypeName() {
        return TrackTypes.getNameById(typeId);
    }

    /**
     * Repeated passes move a segment one place earlier when its first point is later than the next
     * segment's first point, until a pass makes no move. First times 30, 10, 20 become 10, 30, 20
     * and then 10, 20, 30 in the first pass; the second pass confirms. Segments without points are
     * never compared.
     */
    public synchronized void sortSegments() {
        List arr = this.segments;
        if (arr.size() <= 1) {
            return;
        }
        for (List paths = new ArrayList(this.segments); !false; ) {
            boolean sorted = true;
            int c = 1;
            for (int leng = arr.size(); c < leng; ++c) {
                TrackPath prevPath = (TrackPath) paths.get(c - 1);
                TrackPoint2 prevPoint = prevPath.firstPoint();
                TrackPath currentPath = (TrackPath) paths.get(c);
                TrackPoint2 currentPoint = currentPath.firstPoint();
                if (prevPoint != null && currentPoint != null && prevPoint.time > currentPoint.time) {
                    paths.add(c - 1, paths.remove(c));
                    sorted = false;
                }
            }
            if (sorted) {
                // The sorted copy is installed only at the end, and current becomes the last
                // segment after sorting.
                this.segments = paths;
                int index = arr.size() - 1;
                this.current = (TrackPath) paths.get(index);
                return;
            }
        }
    }

    public List getExtraWaypoints() {
        return extraWaypoints;
    }

    /**
     * Cuts the track at point index size()/2 and rebuilds it from the two halves, returning them
     * as two lists; fewer than 3 points returns null and nothing changes. The track itself is
     * modified.
     */
    public List[] split() {
        int points = size();
        if (points < 3) {
            return null;
        }
        int middle = points / 2;
        List<TrackPath> pending = this.segments;
        ArrayList total = new ArrayList();
        ArrayList f = new ArrayList();
        int counted = 0;
        for (int index = 0; index < pending.size(); ++index) {
            TrackPath path = pending.get(index);
            int pathSize = path.size();
            counted += pathSize;
            // The middle falls exactly on a segment boundary: this segment ends the first half and
            // the rest form the second.
            if (counted == middle) {
                total.add(path);
                if (index < pending.size() - 1) {
                    f.addAll(pending.subList(index + 1, pending.size()));
                }
                break;
            }
            if (counted > middle) {
                // Points of this segment that lie before the middle. With segments of 4 and 6
                // points, middle is 5 and counted2 is 6 - (10 - 5) = 1, so the first piece gets
                // point 0 plus a clone of point 1 and the second piece points 1 to 5.
                int counted2 = pathSize - (counted - middle);
                if (counted2 < pathSize - 1) {//cortamos por la mitad de este segmento
                    List points2 = path.copyPoints();
                    List total2 = new ArrayList(points2.subList(0, counted2));
                    TrackPoint2 thispoint = (TrackPoint2) points2.get(counted2);
                    // The middle point appears in both pieces, as a clone in the first, so the
                    // halves meet at the same position.
                    total2.add(thispoint.clone());
                    ArrayList f2 = new ArrayList(points2.subList(counted2, pathSize));
                    TrackPath clone = new TrackPath(this);
                    clone.style = path.style;
                    clone.setPointsWithDistances(total2);
                    total.add(clone);
                    TrackPath combined = new TrackPath(this);
                    combined.setPointsWithDistances(f2);
                    combined.style = path.style;
                    f.add(combined);
                } else {
                    // When the middle is the segment's last point the whole segment stays in the
                    // first half.
                    total.add(path);
                }
                if (index < pending.size() - 1) {
                    f.addAll(pending.subList(index + 1, pending.size()));
                }
                break;
            }
            total.add(path);
        }
        ArrayList[] ret = new ArrayList[]{total, f};
        ArrayList list = new ArrayList<>(total);
        list.addAll(f);
        setSegments(list);
        SeriesStatsUtils.accumulateValues(this);
        return ret;
    }

    /**
     * Segment overlays are added before the visible waypoints.
     */
    public void collectVisible(List dest, MapOverlay.ViewParams vp) {
        List wps = this.waypoints;
        collectSegmentsVisible(dest, vp);
        for (Object o : wps) {
            Waypoint w = (Waypoint) o;
            if (w.isVisibleIn(vp)) {
                dest.add(w);
            }
        }
    }

    public void collectSegmentsVisible(List dest, MapOverlay.ViewParams vp) {
        if (this.bounds == null) {
            computeBounds(false);
        }
        // originX and originY are passed to isInside as latitude and longitude; if that position
        // is outside the track's bounds, no segment is added.
        if (!isInside(vp.originX, vp.originY)) {
            return;
        }
        for (TrackPath s : (List<TrackPath>) segments) {
            s.addAreaOverlay(dest, vp.originX, vp.originY, vp.zoom);
        }
    }

    public List<Waypoint> getWaypoints() {
        return this.waypoints;
    }

    /**
     * Edges are inclusive. Bounds are computed on demand; with the empty inverted box every
     * position is outside.
     */
    public boolean isInside(double lat, double lon) {
        if (this.bounds == null) {
            computeBounds(false);
        }
        double[] v1 = this.bounds;
        if (lat >= v1[0] && lat <= v1[1]) {
            double[] v2 = this.bounds;
            return lon >= v2[2] && lon <= v2[3];
        }
        return false;
    }

    /**
     * The three extreme markers are projected in turn into the same dest array; missing ones are
     * skipped.
     */
    public void projectAll(MapGeometry mp, int[] dest) {
        if (maxAltWaypoint != null) {
            maxAltWaypoint.projectInto(mp, dest);
        }
        if (maxSpeedWaypoint != null) {
            maxSpeedWaypoint.projectInto(mp, dest);
        }
        if (minAltWaypoint != null) {
            minAltWaypoint.projectInto(mp, dest);
        }
    }

    /**
     * d is in the unit haversineDistance returns. Returns at the first point within d, and the
     * finally still releases that segment's lock.
     */
    public boolean isNear(double lat, double lon, double d) {
        for (TrackPath s : (List<TrackPath>) segments) {
            try {
                for (TrackPoint2 p : s.readPoints()) {
                    if (GeoMath.haversineDistance(lat, lon, p.latitude, p.longitude) <= d) {
                        return true;
                    }
                }
            } finally {
                s.releaseReadLock();
            }
        }
        return false;
    }

    /**
     * Matches on id and puts w at the same position in a new list. The loop resets old to null
     * after each miss, so it is non-null only on a match. The list is swapped and bounds extended
     * even when nothing matched.
     */
    public boolean replaceWaypoint(Waypoint w) {
        List wps = new ArrayList(this.waypoints);
        Iterator it = wps.iterator();
        int pos = -1;
        Waypoint old = null;
        while (it.hasNext()) {
            pos++;
            old = (Waypoint) it.next();
            if (old.id == w.id) {
                break;
            }
            old = null;
        }
        if (old != null) {
            w.trackId = this.dbId;
            w.track = this;
            w.setFolder(this.folder);
            wps.remove(pos);
            wps.add(pos, w);
        }
        this.waypoints = wps;
        updateExtent(w);
        return old != null;
    }

    public boolean hasAnyPoint() {
        // Extra waypoints count too, through getFirstWaypoint.
        return getFirstPoint() != null || getFirstWaypoint() != null;
    }

    public boolean hasStyledSegments() {
        for (Object s : this.getSegments()) {
            if (((TrackPath) s).style != null) {
                return true;
            }
        }
        return false;
    }

    public void addListener(ExtremeListener l) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        if (!listeners.contains(l)) {
            this.listeners.add(l);
        }
    }

    /**
     * Each non-empty segment gets onSegmentStart with its first point, onPoint for every point,
     * then onSegmentEnd; empty segments get no callback. The read lock is held while the listener
     * runs.
     */
    public synchronized void forEachPoint(ChartDataListener l) {
        int seLen = 0;
        for (TrackPath tp : (List<TrackPath>) segments) {
            try {
                List<TrackPoint2> pts = tp.readPoints();
                seLen = pts.size();
                if (seLen > 0) {
                    l.onSegmentStart(pts.get(0), tp);
                    int pIndex = 0;
                    while (pIndex < seLen) {
                        l.onPoint(pts.get(pIndex), tp);
                        pIndex++;
                    }
                    l.onSegmentEnd(tp);
                }
            } finally {
                tp.releaseReadLock();
            }
        }
    }

    /**
     * Adds a marker of type 38 at the front for the first point and one of type 15 at the end for
     * the last point, each only when no waypoint lies within 1e-6 degrees. The list is swapped
     * only if a marker was added.
     */
    public void addExtremeWaypoints() {
        TrackPoint2 tp = this.getFirstPoint();
        if (tp == null)
            return;
        ArrayList wpts = new ArrayList(this.waypoints);
        boolean modified = false;
        if (!hasWaypointAt(tp)) {
            GeoPhoto f;
            f = new GeoPhoto(this, 0, 0, tp.longitude, tp.latitude, 0f, null,
                    38, name, (description != null ? description : "") + TrackReportHtml.buildTrackHtml(this, false));
            f.markerType = Waypoint.OVERLAY.TRACK;
            f.setFolder(this.folder);
            wpts.add(0, f);
            modified = true;
        }
        TrackPoint2 tp2 = this.getLastPoint();
        if (!hasWaypointAt(tp2)) {
            GeoPhoto f = new GeoPhoto(this, 0, 0, tp2.longitude, tp2.latitude, 0f, null,
                    15, name, (description != null ? description : "") + TrackReportHtml.buildTrackHtml(this, false));
            f.markerType = Waypoint.OVERLAY.TRACK;
            f.setFolder(this.folder);
            wpts.add(f);
            modified = true;
        }
        if(modified) {
            this.waypoints = wpts;
        }
    }

    /**
     * With all false and an unchanged point count the cached result is returned; the result is
     * cached either way.
     */
    public List<TrackPath> mergedSegments(boolean all) {
        int count = this.size();
        if (!all && this.cachedSegments != null && this.cachedCount == count) {
            return this.cachedSegments;
        }
        Track dummyLayer = new Track();

        List<TrackPath> fixed = new ArrayList<TrackPath>();
        List<TrackPath> segments = getSegments();
        // A single segment is returned itself, not a copy.
        if (segments.size() == 1) {
            fixed.add(segments.get(0));
        } else {
            TrackPath prev = null;
            for (TrackPath s : segments) {
                if (prev == null) {
                    // Copies are built on a separate Track rather than this one.
                    prev = new TrackPath(dummyLayer);
                    prev.setPoints(s.copyPoints());
                    prev.length = s.length;
                    fixed.add(prev);
                } else {
                    TrackPoint2 prevLast = prev.lastPoint();
                    TrackPoint2 sFirst = s.firstPoint();
                    // Consecutive segments join only when the end and start coordinates are
                    // exactly equal; segments A and B meeting at one position and C elsewhere give
                    // A+B and C, with lengths summed.
                    if (prevLast != null && sFirst != null && prevLast.latitude == sFirst.latitude
                            && prevLast.longitude == sFirst.longitude) {
                        List<TrackPoint2> prevList = prev.getPoints();
                        prevList.addAll(s.getPoints());
                        prev.setPoints(prevList);
                        prev.length += s.length;
                    } else {
                        prev = new TrackPath(dummyLayer);
                        prev.setPoints(s.copyPoints());
                        prev.length = s.length;
                        fixed.add(prev);
                    }
                }
            }
        }
        this.cachedCount = count;
        this.cachedSegments = fixed;
        return fixed;
    }

    @Override
    public boolean isUsable(String newName) {
        setName(newName);
        if (dbId > -1) {
            TrackDbOps.storeTrackInBackground(this);
        }
        return dbId > -1;
    }

    /**
     * Walks backwards past empty segments; null when no segment has a point.
     */
    public TrackPoint2 getLastPoint() {
        List<TrackPath> segments = this.segments;
        int index = segments.size() - 1;
        while (index >= 0) {
            TrackPath segment = segments.get(index);
            TrackPoint2 lastPoint = segment.lastPoint();
            if (lastPoint != null) {
                return lastPoint;
            }
            index--;
        }
        return null;
    }

    /**
     * Looks at the main list only; extra waypoints are not considered, unlike getFirstWaypoint.
     */
    public Waypoint getLastWaypoint() {
        List<Waypoint> waypoints = this.waypoints;
        if (!waypoints.isEmpty()) {
            return waypoints.get(waypoints.size() - 1);
        }
        return null;
    }

    public synchronized TrackPath startNewSegment() {
        // An empty current segment is reused, so repeated calls do not pile up empty segments. The
        // new one is numbered count + 1, e.g. 3 when two exist.
        if (this.current == null || this.current.size() > 0) {
            this.current = new TrackPath(this);
            this.current.setName(Aplicacion.instance.getString(com.obdera.oruxmapsIGN.R.string.segment, (this.segments.size() + 1)));
            List arr = new ArrayList(this.segments);
            arr.add(this.current);
            this.segments = arr;
        }
        return this.current;
    }

    @Override
    public double[] getCenter() {
        // Midpoint of the bounds; with the empty box {90, -90, 180, -180} it is (0, 0).
        double[] ds = computeBounds(false);
        return new double[]{(ds[0] + ds[1]) / 2, (ds[2] + ds[3]) / 2};
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setHeartRateZones(HeartRateZones zones) {
        this.heartRateZones = zones;
    }

    public final boolean hasWaypointAt(TrackPoint2 tp) {
        for (Waypoint w : (List<Waypoint>) waypoints) {
            // Matches within 1e-6 degrees on both axes and marks the matching waypoint as a TRACK
            // marker as a side effect; tp must not be null.
            if (Math.abs(w.latitude - tp.latitude) < 1e-06 && Math.abs(w.longitude - tp.longitude) < 1e-06) {
                w.markerType = Waypoint.OVERLAY.TRACK;
                return true;
            }
        }
        return false;
    }

    @Override
    public void addOverlay(MediaOpener o) {
        // The list is created on the first overlay; duplicates are not checked.
        if (overlays == null) {
            overlays = new ArrayList();
        }
        overlays.add(o);
    }

    public void fireExtreme(Extreme i) {
        if (listeners != null) {
            for (ExtremeListener l : (ArrayList<ExtremeListener>) listeners) {
                l.onExtreme(i);
            }
        }
    }

    public void addExtraWaypoint(Waypoint w) {
        if (extraWaypoints == null) {
            extraWaypoints = new ArrayList();
        }
        extraWaypoints.add(w);
    }

    public final String formatPoint(TrackPoint2 p) {
        // Locale.US keeps "." as the decimal mark on any device; 40.4168, -3.7038, 650, time 1000
        // gives "40.416800|-3.703800|650.00|1000".
        return String.format(Locale.US, "%.6f|%.6f|%.2f|%d", p.latitude, p.longitude, p.altitude, p.time);
    }

    /**
     * Copy-on-write. A waypoint already in the list (by equals) is not added again, but its track,
     * id and folder are still updated. Returns whether it was added.
     */
    public boolean addWaypoint(Waypoint w, boolean keepFolder) {
        w.trackId = this.dbId;
        w.track = this;
        if (!keepFolder) {
            w.setFolder(this.folder);
        }
        List arr = new ArrayList(waypoints);
        // The track, id and folder are set before this check, so a duplicate still gets them.
        // Bounds grow to include w either way.
        boolean added = !arr.contains(w);
        if (added) {
            arr.add(w);
        }
        waypoints = arr;
        updateExtent(w);
        return added;
    }

    public void removeListener(ExtremeListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    public void persistWaypoint(Waypoint w, boolean select) {
        // select is passed on as keepFolder, so true keeps the waypoint's own folder. The marker
        // type is set after adding and saving runs asynchronously.
        addWaypoint(w, select);
        w.markerType = Waypoint.OVERLAY.EDITABLE;
        TrackRepository.persistAsync(w);
    }

    public final void updateExtent(Waypoint w) {
        // Computing first already includes waypoints in the list; after that bounds only grow.
        if (bounds == null) {
            computeBounds(false);
        }
        if (w.latitude < bounds[0]) {
            bounds[0] = w.latitude;
        }
        if (w.latitude > bounds[1]) {
            bounds[1] = w.latitude;
        }
        if (w.longitude < bounds[2]) {
            bounds[2] = w.longitude;
        }
        if (w.longitude > bounds[3]) {
            bounds[3] = w.longitude;
        }
    }

    /**
     * Drops segments with fewer than 2 points; if the current one was dropped, a new empty current
     * segment is appended.
     */
    public void removeShortSegments() {
        List remainingSegments = new ArrayList<>(segments);
        Iterator it = remainingSegments.iterator();
        while (it.hasNext()) {
            TrackPath tp = (TrackPath) it.next();
            if (tp.size() < 2) {
                it.remove();
            }
        }
        segments = remainingSegments;
        if (!remainingSegments.contains(current)) {
            current = null;
            startNewSegment();
        }
    }

    /**
     * Drops the current segment when it holds no points, so the next startNewSegment() leaves no
     * empty one behind; the points of earlier segments stay.
     */
    public synchronized void clear() {
        if (this.current == null || this.current.size() > 0) return;
        List arr = new ArrayList(this.segments);
        arr.remove(this.current);
        this.segments = arr;
        this.current = null;
    }

    /**
     * The new last segment becomes current; removing the only one leaves a fresh empty segment, so
     * current is never left null. With 3 segments, index 1 becomes current.
     */
    public synchronized void removeLastSegment() {
        int segmentCount = segments.size();
        if (segmentCount > 0) {
            List remaining = new ArrayList(this.segments);
            remaining.remove(segmentCount - 1);
            this.segments = remaining;

            if (segmentCount == 1) {
                this.current = null;
                startNewSegment();
            } else {
                this.current = (TrackPath) remaining.get(segmentCount - 2);
            }
        }
    }

    public void extendBounds(double[] newBounds) {
        // With no cached bounds this computes them from segments and waypoints and does not merge
        // newBounds.
        if (bounds == null) {
            computeBounds(false);
        } else {
            if (newBounds[0] < bounds[0]) {
                bounds[0] = newBounds[0];
            }
            if (newBounds[1] > bounds[1]) {
                bounds[1] = newBounds[1];
            }
            if (newBounds[2] < bounds[2]) {
                bounds[2] = newBounds[2];
            }
            if (newBounds[3] > bounds[3]) {
                bounds[3] = newBounds[3];
            }
        }
    }

    /**
     * Segments are removed by equals. current is cleared first so that, when none remain,
     * startNewSegment creates a new segment instead of reusing a removed one.
     */
    public synchronized void removeSegments(List targets) {
        List arr = new ArrayList(this.segments);
        arr.removeAll(targets);
        current = null;
        segments = arr;
        if (!arr.isEmpty()) {
            this.current = (TrackPath) arr.get(arr.size() - 1);
        } else {
            startNewSegment();
        }
    }

    /**
     * Deletion from storage is asynchronous; updateExtent only grows bounds, so removing a
     * waypoint never shrinks them.
     */
    public void removeWaypoint(Waypoint w) {
        final ArrayList list = new ArrayList(waypoints);
        list.remove(w);
        waypoints = list;
        TrackRepository.deleteAsync(w);
        updateExtent(w);
    }

    public boolean isInsideAnySegment(double lat, double lon) {
        List<TrackPath> segments = this.segments;
        for (TrackPath tp : segments) {
            if (tp.isInside(lat, lon)) {
                return true;
            }
        }
        return false;
    }

    public void accumulateSegments() {
        SeriesStatsUtils.accumulateSegments(this);
    }

    /**
     * Only waypoint overlays are checked, for audio, image or video.
     */
    public boolean hasMedia() {
        for (Waypoint wpt : getWaypoints()) {
            for (MediaOpener o : wpt.getOverlays()) {
                if (o.mediaType == MediaOpener.MediaType.AUDIO || o.mediaType == MediaOpener.MediaType.IMAGEN || o.mediaType == MediaOpener.MediaType.VIDEO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maximum speed is untouched; listeners hear MAXALT then MINALT.
     */
    public void resetExtremes() {
        maxAltWaypoint = null;
        minAltWaypoint = null;
        maxElevation = -Double.MAX_VALUE;
        minElevation = Double.MAX_VALUE;
        fireExtreme(Extreme.MAXALT);
        fireExtreme(Extreme.MINALT);
    }

    /**
     * Checks the track's own overlays first, then each segment's, then each waypoint's, stopping
     * at the first image.
     */
    public boolean hasImages() {
        List layerOverlays = getOverlays();
        for (Object o : layerOverlays) {
            if (((MediaOpener) o).mediaType == MediaOpener.MediaType.IMAGEN) {
                return true;
            }
        }
        for (Object seg : this.getSegments()) {
            List segOverlays = ((TrackPath) seg).getOverlays();
            for (Object o : segOverlays) {
                if (((MediaOpener) o).mediaType == MediaOpener.MediaType.IMAGEN) {
                    return true;
                }
            }
        }
        List wps = getWaypoints();
        for (Object object : wps) {
            Waypoint wp = (Waypoint) object;
            List wpOverlays = wp.getOverlays();
            for (Object o : wpOverlays) {
                if (((MediaOpener) o).mediaType == MediaOpener.MediaType.IMAGEN) {
                    return true;
                }
            }
        }
        return false;
    }

    public void resetMaxSpeed() {
        maxSpeedWaypoint = null;
        maxSpeed = 0;
        fireExtreme(Extreme.MAXSPEED);
    }

    @Override
    public void setDescription(String string) {
        description = string == null ? "" : string;
    }

    @Override
    public void setVisible(boolean b) {
        this.enabled = b;
    }

    /**
     * Recounted on every call by summing segment sizes.
     */
    public int size() {
        int sz = 0;
        for (TrackPath tp : (List<TrackPath>) segments) {
            sz += tp.size();
        }
        return sz;
    }

    public void copyMetadata(Track t) {
        // Uses setFolder so the waypoints get the folder too.
        this.setFolder(t.folder);
        this.typeId = t.typeId;
        this.sessionValue = t.sessionValue;
        category = t.category;
        symbolName = t.symbolName;
        extraInfo = t.extraInfo;
    }

    /**
     * Spreads deltaMeters linearly over every point recorded after from, up to now; the elevation
     * is kept in the altitude field. With from ten minutes ago and deltaMeters 30, a point five
     * minutes after from gains 15 and one at now gains the full 30. Segments that end at or before
     * from are skipped, and the index of the first changed segment goes to the background status
     * update.
     */
    public void applyElevationRamp(double deltaMeters, long from) {
        if (getFirstPoint() == null) {
            return;
        }
        // Measured to the current time, so the ramp reaches the full delta at now.
        long duration = System.currentTimeMillis() - from;
        int start = -1;
        int index = -1;
        for (TrackPath tp : (List<TrackPath>) segments) {
            index++;
            TrackPoint2 last = tp.lastPoint();
            if (last == null || last.time <= from) {
                continue;
            }
            try {
                if (start == -1) {
                    start = index;
                }
                for (TrackPoint2 p : tp.readPoints()) {
                    if (p.time > from) {
                        p.altitude += (float) ((p.time - from) * deltaMeters / duration);
                        // Each segment's own extremes can only widen here, and only from points
                        // that changed.
                        if (p.altitude > tp.maxElevation) {
                            tp.setMaxElevation(p.latitude, p.longitude, p.altitude);
                        }
                        if (p.altitude < tp.minElevation) {
                            tp.setMinElevation(p.latitude, p.longitude, p.altitude);
                        }
                    }
                }
            } finally {
                tp.releaseReadLock();
            }
        }
        if (start >= 0) {
            TrackDbOps.setTrackStatusInBackground(this, start);
        }
    }

    /**
     * from counts points over all segments. from 0 or less, or at or past the end, returns only
     * the last point; a track with no points returns null.
     */
    public String encodePoints(int from) {
        TrackPoint2 tp = this.getLastPoint();
        if (tp == null) {
            return null;
        }
        if (from <= 0 || from >= this.size()) {
            return formatPoint(tp);
        }
        List arr = new ArrayList();
        int c = 0;
        for (TrackPath path : (List<TrackPath>) segments) {
            int sz = path.size();
            int last = sz - 1;
            // Skips whole segments that end before from.
            if ((c + sz) < from) {
                c += sz;
                continue;
            }
            try {
                List<TrackPoint2> points = path.readPoints();
                long firstTime = 0;
                for (int i = Math.max(0, from - c); i < sz; i++) {
                    tp = points.get(i);
                    // Keeps a point 20000 ms or more after the last kept one, plus each segment's
                    // last point; firstTime restarts at 0 per segment. Times 100000, 110000,
                    // 125000 and a last at 130000 keep the first, third and last.
                    if (tp.time - firstTime > 20000 || i == last) {
                        arr.add(formatPoint(tp));
                        firstTime = tp.time;
                    }
                }
            } finally {
                path.releaseReadLock();
            }
            c += sz;
        }
        if (arr.isEmpty()) {
            return null;
        }
        return String.join(";", arr);
    }

    public synchronized Track copy(boolean copy) {
        Track n;
        try {
            // The clone shares every field with this track; the lines below give it its own
            // waypoint list, bounds array and segments.
            n = (Track) clone();
            n.waypoints = new ArrayList(this.waypoints);
            n.bounds = this.bounds == null ? null : this.bounds.clone();
            n.segments = new ArrayList();
            for (TrackPath path : (List<TrackPath>) segments) {
                // The flag is handed on to each segment's own copy.
                n.segments.add(path.copy(copy));
            }
            if (!n.segments.isEmpty()) {
                n.current = (TrackPath) n.segments.get(n.segments.size() - 1);
            } else {
                n.startNewSegment();
            }
        } catch (CloneNotSupportedException e) {
            // If cloning fails the result is a new empty track, not a copy.
            n = new Track();
        }
        return n;
    }

    /**
     * Removes then inserts in a new list: [A, B, C] from 0 to 2 gives [B, C, A]. Indexes at or
     * beyond the size return false with no change.
     */
    public boolean moveWaypoint(int fromIndex, int toIndex) {
        ArrayList wp = new ArrayList(waypoints);
        int count = wp.size();
        if (count > fromIndex && count > toIndex) {
            Waypoint w = (Waypoint) wp.get(fromIndex);
            wp.remove(fromIndex);
            wp.add(toIndex, w);
            waypoints = wp;
            return true;
        }
        return false;
    }

    public synchronized void reverse() {
        List arr = new ArrayList(segments);
        for (TrackPath tp : (List<TrackPath>) arr) {
            // Points are reversed inside the existing segment objects, then the segment order and
            // the waypoint order are reversed.
            tp.reversePoints();
        }
        Collections.reverse(arr);
        segments = arr;
        arr = new ArrayList(getWaypoints());
        Collections.reverse(arr);
        WptTypeRegistry reg = Waypoint.getTypeRegistry();
        for (Waypoint w : (ArrayList<Waypoint>) arr) {
            // start and end flags swap, as do the paired on-route types
            if (w.type == 38) {
                w.type = 15;
                w.setVisible(true);
            } else if (w.type == 15) {
                w.type = 38;
                w.setVisible(true);
            } else if (w.type >= 1000 && w.type <= 1019) {
                switch (w.type) {
                    case 1000:
                        w.type = 1001;
                        break;
                    case 1001:
                        w.type = 1000;
                        break;
                    case 1004:
                        w.type = 1005;
                        break;
                    case 1005:
                        w.type = 1004;
                        break;
                    case 1006:
                        w.type = 1007;
                        break;
                    case 1007:
                        w.type = 1006;
                        break;
                    case 1014:
                        w.type = 1015;
                        break;
                    case 1015:
                        w.type = 1014;
                        break;
                    case 1016:
                        w.type = 1017;
                        break;
                    case 1017:
                        w.type = 1016;
                        break;
                    case 1018:
                        w.type = 1019;
                        break;
                    case 1019:
                        w.type = 1018;
                        break;
                    default:
                        // Unpaired types in this range keep their visibility and icon size.
                        continue;
                }
                w.setVisible(true);
                // The icon size comes from the registry entry of the swapped type.
                w.iconScale = reg.getTypeById(w.type).size;
            }
        }
        waypoints = arr;
        // Segment statistics are recomputed for the new direction, and the pending list and merged
        // cache are dropped.
        accumulateSegments();
        setPending(null);
    }

    public String checksum() {
        // Adds point, segment and waypoint counts to 100000 times the sum of each segment's first
        // latitude and longitude plus its size. One segment of 10 points starting at 40.0, -3.0
        // with 2 waypoints gives 13 + 4,700,000, i.e. "4700013".
        long total = size() + segments.size() + waypoints.size();
        double sum = 0;
        for (TrackPath s : (List<TrackPath>) segments) {
            TrackPoint2 p = s.firstPoint();
            if (p != null) {
                sum += p.latitude + p.longitude;
            }
            sum += s.size();
        }
        return String.valueOf(total + (long) (sum * 100000D));
    }

    /**
     * Returns track's beginning point
     */
    public TrackPoint2 getFirstPoint() {
        // Empty segments are skipped; null when no segment has a point.
        List<TrackPath> paths = segments;
        for (TrackPath path : paths) {
            TrackPoint2 point = path.firstPoint();
            if (point != null) {
                return point;
            }
        }
        return null;
    }

    public double[] computeBounds(boolean force) {
        // force also makes each segment recompute its own bounds. The returned array is the stored
        // field, which updateExtent and extendBounds later change in place.
        if (!force && bounds != null) {
            return bounds;
        }
        bounds = new double[]{90, -90, 180, -180};
        for (TrackPath s : (List<TrackPath>) segments) {
            s.computeBounds(force);
            double[] parts = s.bounds;
            if (parts[0] < bounds[0]) {
                bounds[0] = parts[0];
            }
            if (parts[1] > bounds[1]) {
                bounds[1] = parts[1];
            }
            if (parts[2] < bounds[2]) {
                bounds[2] = parts[2];
            }
            if (parts[3] > bounds[3]) {
                bounds[3] = parts[3];
            }
        }
        // Waypoints widen the box; extra waypoints are not included.
        for (Waypoint w : (List<Waypoint>) waypoints) {
            if (w.latitude < bounds[0]) {
                bounds[0] = w.latitude;
            }
            if (w.latitude > bounds[1]) {
                bounds[1] = w.latitude;
            }
            if (w.longitude < bounds[2]) {
                bounds[2] = w.longitude;
            }
            if (w.longitude > bounds[3]) {
                bounds[3] = w.longitude;
            }
        }
        return bounds;
    }

    public Waypoint getFirstWaypoint() {
        List wpts = this.waypoints;
        if (!wpts.isEmpty()) {
            return (Waypoint) wpts.get(0);
        }
        // Falls back to the first extra waypoint when the main list is empty.
        if (extraWaypoints != null && !extraWaypoints.isEmpty()) {
            return (Waypoint) extraWaypoints.get(0);
        }
        return null;
    }

    public void setOverlays(List updated) {
        // An empty list clears the overlays to null, which getOverlays reports as an empty list;
        // otherwise a copy is kept.
        if (!updated.isEmpty()) {
            overlays = new ArrayList(updated);
        } else {
            overlays = null;
        }
    }

    /**
     * Tells listeners which extreme marker changed or was reset.
     */
    public enum Extreme {
        MAXALT, MINALT, MAXSPEED
    }

    public interface ExtremeListener {
        void onExtreme(Extreme o);
    }

    /**
     * Callbacks issued by forEachPoint, per segment, while that segment's read lock is held.
     */
    public interface ChartDataListener {
        void onSegmentStart(TrackPoint2 t, TrackPath s);

        void onPoint(TrackPoint2 t, TrackPath s);

        void onSegmentEnd(TrackPath s);
    }

}
