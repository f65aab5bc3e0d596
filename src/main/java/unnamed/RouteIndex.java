package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Spatial index of the route the navigator follows. The route is copied with its points as
 * PointItem, projected to metres around the route's first point. Each segment is cut into runs of
 * consecutive points (leaves: segment, first and last index, both inclusive, and the box around
 * them grown by MARGIN metres); neighbouring runs share their end point, so every piece of line
 * lies in one leaf. Runs are grouped into branches, the roots the navigator searches first.
 * <p>
 * The copy's points carry what the navigator reads: TrackPoint3.distance is the distance left to
 * the route's end, speed and accuracy the ascent and descent climbed from the start. The route's
 * waypoints get their place on the route: distanceToRoute (negative when farther than MARGIN) and
 * position, whose viewport is the nearest route point and zoom that point's distance to the end.
 */
public class RouteIndex {
    public static final int LEAF_SIZE = 32;
    public static final int BRANCH_SIZE = 8;
    public static final double MARGIN = 250;

    public static class Node {
        public int segment, start, end;
        public double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        public boolean contains(double x, double y) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY;
        }

        /** 0 inside the box, else the distance to its nearest edge or corner. */
        public double distanceTo(double x, double y) {
            double dx = Math.max(0, Math.max(minX - x, x - maxX));
            double dy = Math.max(0, Math.max(minY - y, y - maxY));
            return Math.sqrt(dx * dx + dy * dy);
        }

        public final void include(Node n) {
            minX = Math.min(minX, n.minX);
            minY = Math.min(minY, n.minY);
            maxX = Math.max(maxX, n.maxX);
            maxY = Math.max(maxY, n.maxY);
        }
    }

    public static class Branch extends Node {
        public final List<Node> children = new ArrayList<>();
    }

    /** Plate carrée in metres, true to scale at the latitude of origin; x = longitude, y = latitude, as PointItem passes them. */
    public static class LocalProjection extends MapProjection {
        public final double lat0, lon0, kx, ky;

        public LocalProjection(double lat0, double lon0) {
            super(DatumRegistry.wgs84);
            this.lat0 = lat0;
            this.lon0 = lon0;
            this.ky = Math.toRadians(6371229.0);
            this.kx = ky * Math.cos(Math.toRadians(lat0));
        }

        @Override
        public double[] applyForward(double lon, double lat, double[] out) {
            out[0] = normalizeLongitude(lon - lon0) * kx;
            out[1] = (lat - lat0) * ky;
            return out;
        }

        @Override
        public double[] applyInverse(double x, double y, double[] out) {
            out[0] = normalizeLongitude(lon0 + x / kx);
            out[1] = lat0 + y / ky;
            return out;
        }

        @Override
        public boolean isReady() {
            return true;
        }
    }

    public volatile boolean ready;
    public Track track;
    public MapProjection projection = new LocalProjection(0, 0);
    public final List<Node> roots = new ArrayList<>();
    public final List<Node> leaves = new ArrayList<>();

    public Track getTrack() {
        return track;
    }

    public List<Node> getRoots() {
        return roots;
    }

    public List<Node> getLeaves() {
        return leaves;
    }

    /** out[0], out[1]: the position in the index's metres. */
    public void project(double lat, double lon, double[] out) {
        projection.applyForward(lon, lat, out);
    }

    public void build(Track source) {
        ready = false;
        // A route with points more than 20 m apart on average is filled in (on a copy of its own
        // points), so a fix along a long leg still lies near a route point.
        boolean sparse = source.size() > 0 && source.totalDistance / source.size() > 20 && source.totalDistance < 100000;
        Track t = source.copy(sparse);
        if (sparse) TrackImport.closeTrack(t);
        GeoPoint first = source.getFirstPoint();
        projection = first == null ? new LocalProjection(0, 0) : new LocalProjection(first.latitude, first.longitude);
        roots.clear();
        leaves.clear();
        double[] out = new double[2];
        List<TrackPath> segments = t.getSegments();
        List<List<TrackPoint2>> all = new ArrayList<>();
        double total = 0, ascent = 0, descent = 0;
        for (int s = 0; s < segments.size(); s++) {
            TrackPath path = segments.get(s);
            List<TrackPoint2> pts = new ArrayList<>();
            for (TrackPoint2 p : path.getPoints()) {
                pts.add(new PointItem(p));
            }
            for (int i = 0; i < pts.size(); i++) {
                ((PointItem) pts.get(i)).readFrom(projection, i + 1 < pts.size() ? pts.get(i + 1) : null, out);
                if (i > 0) {
                    float climb = pts.get(i).altitude - pts.get(i - 1).altitude;
                    if (climb > 0) ascent += climb;
                    else descent -= climb;
                }
                ((TrackPoint3) pts.get(i)).speed = (float) ascent;
                ((TrackPoint3) pts.get(i)).accuracy = (float) descent;
            }
            path.setPointsWithDistances(pts);
            total += path.length;
            all.add(pts);
            indexSegment(s, pts);
        }
        // Distance left to the end: the rest of this segment and every later one.
        double left = total;
        for (List<TrackPoint2> pts : all) {
            for (TrackPoint2 p : pts) {
                ((TrackPoint3) p).distance = left;
                left -= p.distance;
            }
        }
        t.totalDistance = total;
        t.totalAscent = ascent;
        t.totalDescent = descent;
        track = t;
        placeWaypoints();
        ready = true;
    }

    /** The route's waypoints changed: takes the new list and places it on the indexed route. */
    public void update(Track source) {
        if (track == null) {
            build(source);
            return;
        }
        track.setWaypoints(new ArrayList<>(source.getWaypoints()));
        placeWaypoints();
    }

    public final void indexSegment(int segment, List<TrackPoint2> pts) {
        Branch branch = null;
        for (int start = 0; start < pts.size(); start += LEAF_SIZE - 1) {
            Node leaf = new Node();
            leaf.segment = segment;
            leaf.start = start;
            leaf.end = Math.min(pts.size() - 1, start + LEAF_SIZE - 1);
            for (int i = leaf.start; i <= leaf.end; i++) {
                PointItem p = (PointItem) pts.get(i);
                leaf.minX = Math.min(leaf.minX, p.posX - MARGIN);
                leaf.maxX = Math.max(leaf.maxX, p.posX + MARGIN);
                leaf.minY = Math.min(leaf.minY, p.posY - MARGIN);
                leaf.maxY = Math.max(leaf.maxY, p.posY + MARGIN);
            }
            leaves.add(leaf);
            if (branch == null || branch.children.size() == BRANCH_SIZE) {
                branch = new Branch();
                branch.segment = segment;
                branch.start = leaf.start;
                roots.add(branch);
            }
            branch.children.add(leaf);
            branch.end = leaf.end;
            branch.include(leaf);
            if (leaf.end == pts.size() - 1) break;
        }
    }

    public final void placeWaypoints() {
        double[] out = new double[2];
        List<TrackPath> segments = track.getSegments();
        for (Waypoint w : track.getWaypoints()) {
            project(w.latitude, w.longitude, out);
            PointItem nearest = null;
            double best = Double.MAX_VALUE;
            for (Node leaf : leaves) {
                if (leaf.distanceTo(out[0], out[1]) > 0) continue;
                List<TrackPoint2> pts = segments.get(leaf.segment).getPoints();
                for (int i = leaf.start; i <= leaf.end; i++) {
                    PointItem p = (PointItem) pts.get(i);
                    double d = p.squaredDistanceTo(out[0], out[1]);
                    if (d < best) {
                        best = d;
                        nearest = p;
                    }
                }
            }
            if (nearest != null && Math.sqrt(best) <= MARGIN) {
                w.distanceToRoute = GeoMath.haversineDistance(w.latitude, w.longitude, nearest.latitude, nearest.longitude);
                w.position = new PositionState(nearest);
                w.position.zoom = ((TrackPoint3) nearest).distance;
            } else {
                w.distanceToRoute = -1;
            }
        }
    }
}
