/*
 * Chooses how a track's statistics are computed from the global stats mode: mode 0 builds a
 * SlidingWindowStats, and any other value builds an ElevationTracker, each given the same track
 * and x, y.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

public abstract class AscentDescentFactory {
    public interface Projection2 {
        double getX();

        double getY();
    }

    public static Projection2 createProjection(TrackPath pathSequence,
                                               int x,
                                               int y) {
        if (Aplicacion.instance.settings.statsMode == 0) {
            // The window step comes from TrackFilters.maxTimeGap and averageSegmentLength of the
            // track's map layer, and is worked out afresh on every call.
            int throttle = TrackFilters.stepForDistance(
                    TrackFilters.maxTimeGap(pathSequence.mapLayer),
                    TrackFilters.averageSegmentLength(pathSequence.mapLayer)
            );
            return new SlidingWindowStats(
                    pathSequence,
                    x,
                    y,
                    throttle
            );
        }

        return new ElevationTracker(
                pathSequence,
                x,
                y
        );
    }
}
