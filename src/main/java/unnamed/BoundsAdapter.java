package unnamed;

/**
 * The quad-tree cell that holds a box: the smallest power-of-two square, aligned on its own size,
 * that contains it. The zoom is the base-2 exponent of the square's side.
 */
public class BoundsAdapter {
    public int zoom;
    public Envelope envelope;

    public BoundsAdapter(Envelope bounds) {
        double size = Math.max(bounds.getWidth(), bounds.getHeight());
        zoom = Math.getExponent(size) + 1;
        computeCell(bounds);
        while (!envelope.containsBox(bounds)) {
            zoom++;
            computeCell(bounds);
        }
    }

    public final void computeCell(Envelope bounds) {
        double side = Math.scalb(1.0, zoom);
        double x = Math.floor(bounds.getMinX() / side) * side;
        double y = Math.floor(bounds.getMinY() / side) * side;
        envelope = new Envelope(x, x + side, y, y + side);
    }

    public Envelope toEnvelope() {
        return envelope;
    }

    public int getZoom() {
        return zoom;
    }
}
