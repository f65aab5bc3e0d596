package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one track out of several stored ones.
 */
public abstract class TrackFactory {

    /**
     * Loads the tracks with the given ids (points and waypoints) and joins them, in list order,
     * into a new unsaved track named after the first. With singleSegment all points end up in one
     * segment; otherwise every source segment stays a segment of its own.
     */
    public static Track merge(List ids, boolean singleSegment) {
        Track merged = null;
        List<TrackPoint2> allPoints = new ArrayList<>();
        List<TrackPath> segments = new ArrayList<>();
        List<Waypoint> waypoints = new ArrayList<>();
        for (Object id : ids) {
            Track t = TrackDbOps.loadTrack((Long) id, true, true, false);
            if (t == null) {
                continue;
            }
            if (merged == null) {
                merged = new Track(t.getName(), t.getDate());
                merged.copyMetadata(t);
                merged.setDescription(t.getDescription());
            }
            for (TrackPath path : t.getSegments()) {
                if (path.size() == 0) {
                    continue;
                }
                if (singleSegment) {
                    allPoints.addAll(path.copyPoints());
                } else {
                    TrackPath copy = new TrackPath(merged);
                    copy.copySettings(path);
                    copy.setName(path.getName());
                    copy.setPointsWithDistances(path.copyPoints());
                    segments.add(copy);
                }
            }
            for (Waypoint w : t.getWaypoints()) {
                w.id = -1;
                waypoints.add(w);
            }
        }
        if (merged == null) {
            return null;
        }
        if (singleSegment) {
            TrackPath path = new TrackPath(merged);
            path.setPointsWithDistances(allPoints);
            segments.add(path);
        }
        merged.setSegments(segments);
        for (Waypoint w : waypoints) {
            merged.addWaypoint(w, true);
        }
        merged.accumulateSegments();
        return merged;
    }
}
