package unnamed;

/**
 * Holds a projection built from the waypoint and a circle built from the remaining arguments.
 */
public class CircleOverlay extends BaseTrack {

    public CircleOverlay(Datum reference, double centerLat, double centerLon, double[] waypoint, double[] wp1, double[] wp2) {
        initMarker(reference, waypoint);
        initialize(centerLat, centerLon, waypoint, wp1, wp2);
    }

    /**
     * center needs at least two entries: index 0 and index 1 are passed on.
     */
    public final void initMarker(Datum reference, double[] center) {
        projection = new MapProjectionFE(reference, center[0], center[1], 0.0);
    }

}
