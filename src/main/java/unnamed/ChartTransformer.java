package unnamed;

import android.graphics.Matrix;

/**
 * The chart transformer: maps points through the zoom controller's touch matrix and then the offset
 * matrix, which moves the origin to the bottom left of the content area (or flips it for inverted
 * axes).
 */
public class ChartTransformer {
    public final ZoomController zoom;
    /** The offset matrix set by applyFlip. */
    public final Matrix matrix = new Matrix();

    public ChartTransformer(ZoomController zoomController) {
        this.zoom = zoomController;
    }

    /**
     * Not flipped: y grows upward from the bottom of the content area. Flipped: the origin is the
     * top of the content area and y grows downward.
     */
    public void applyFlip(boolean flip) {
        matrix.reset();
        if (!flip) {
            matrix.postTranslate(zoom.getLeftEdge(), zoom.getContentHeight() - zoom.getBottomOffset());
            return;
        }
        matrix.setTranslate(zoom.getLeftEdge(), -zoom.getTopEdge());
        matrix.postScale(1.0f, -1.0f);
    }

    /** Maps the x,y pairs in place to pixels. */
    public void mapPoints(float[] points) {
        zoom.getMatrix().mapPoints(points);
        matrix.mapPoints(points);
    }
}
