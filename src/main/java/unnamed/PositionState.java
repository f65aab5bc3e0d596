/*
 * Mutable holder pairing a fixed TrackPoint2 with five doubles that start at zero.
 */
package unnamed;

public class PositionState {
    public final TrackPoint2 viewport;
    public double centerX;
    public double centerY;
    public double scale;
    public double rotation;
    public double zoom;

    public PositionState(TrackPoint2 trackPoint2) {
        this.viewport = trackPoint2;
    }
}
