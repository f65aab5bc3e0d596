/*
 * Track point that also holds projected planar coordinates: readFrom projects its longitude and
 * latitude into posX and posY, and squaredDistanceTo measures against them.
 */
package unnamed;

public class PointItem extends TrackPoint3 {
    public double posX;
    public double posY;

    @Override
    public PointItem clone() {
        PointItem pointItem = (PointItem) super.clone();
        pointItem.posX = this.posX;
        pointItem.posY = this.posY;
        return pointItem;
    }

    /**
     * Stays squared, so no square root is taken; e.g. offsets of 3 and 4 give 25.
     */
    public double squaredDistanceTo(double x, double y) {
        double dx = this.posX - x;
        double dy = this.posY - y;
        return (dx * dx) + (dy * dy);
    }

    public void readFrom(MapProjection mapProjection, TrackPoint2 trackPoint2, double[] out) {
        // out must hold at least two slots and is left holding the projected x and y.
        mapProjection.applyForward(this.longitude, this.latitude, out);
        this.posX = out[0];
        this.posY = out[1];
        if (trackPoint2 != null) {
            setBearingTo(trackPoint2);
        }
    }

    /**
     * posX and posY stay 0 until readFrom runs.
     */
    public PointItem(TrackPoint2 trackPoint2) {
        super(trackPoint2.latitude, trackPoint2.longitude, trackPoint2.altitude, trackPoint2.time, trackPoint2.extra);
    }
}
