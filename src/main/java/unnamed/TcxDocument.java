package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a TCX file holds, as read by {@link TcxContentHandler}: laps of points, course points and
 * the activity's name. {@link #toTrack()} turns it into a Track with one segment per lap.
 */
public class TcxDocument {

    public static class Point {
        public double lat = Double.NaN;
        public double lon = Double.NaN;
        public double alt;
        public long time;
        public float heartRate = -1;
        public float cadence = -1;
        public float speed = -1;
        public float power = -1;
    }

    public static class Lap {
        public long startTime;
        public long totalTime;
        public double distance;
        public final List<Point> points = new ArrayList<>();
    }

    public static class CoursePoint {
        public String name;
        public String notes;
        public String type;
        public long time;
        public double lat = Double.NaN;
        public double lon = Double.NaN;
        public double alt;
    }

    public String name;
    public String notes;
    public String sport;
    public final List<Lap> laps = new ArrayList<>();
    public final List<CoursePoint> coursePoints = new ArrayList<>();

    /**
     * Points without a position are skipped; sensor values go on ThresholdPoints with the indexes
     * TcxWriter reads (0 heart rate, 1 cadence, 3 speed, 4 power). Null when no lap holds a point
     * and there is no course point.
     */
    public Track toTrack() {
        Track track = new Track();
        boolean any = false;
        boolean sensors = false;
        TrackPath segment = track.getCurrent();
        for (Lap lap : laps) {
            List<TrackPoint2> pts = new ArrayList<>();
            for (Point p : lap.points) {
                if (Double.isNaN(p.lat) || Double.isNaN(p.lon)) continue;
                TrackPoint2 tp;
                if (p.heartRate > 0 || p.cadence >= 0 || p.speed >= 0 || p.power >= 0) {
                    ThresholdPoint th = new ThresholdPoint(p.lon, p.lat, (float) p.alt, p.time);
                    th.addThresholds(new float[]{p.heartRate, p.cadence, ThresholdPoint.DEFAULT_THRESHOLDS[2], p.speed, p.power});
                    sensors |= th.hasThresholds();
                    tp = th;
                } else {
                    tp = new TrackPoint2(p.lon, p.lat, (float) p.alt, p.time);
                }
                pts.add(tp);
            }
            if (pts.isEmpty()) continue;
            if (segment == null || segment.size() > 0) segment = track.startNewSegment();
            segment.setPointsWithDistances(pts);
            any = true;
        }
        for (CoursePoint cp : coursePoints) {
            if (Double.isNaN(cp.lat) || Double.isNaN(cp.lon)) continue;
            GeoPhoto w = new GeoPhoto(track, 0, 0, cp.lon, cp.lat, (float) cp.alt, cp.time > 0 ? new Date(cp.time) : null, 1, cp.name == null ? "" : cp.name, cp.notes == null ? "" : cp.notes);
            track.getWaypoints().add(w);
            any = true;
        }
        if (!any) return null;
        if (name != null && !name.isEmpty()) track.setName(name);
        if (notes != null) track.setDescription(notes);
        TrackPoint2 first = track.getFirstPoint();
        if (first != null && first.time > 0) track.setDate(new Date(first.time));
        if (sensors) new HeartRateZones().collect(track);
        track.setLoaded(true);
        return track;
    }
}
