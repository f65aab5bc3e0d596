/*
 * Rebuilds the chart's transform matrix for the given flip state, mirroring the content
 * horizontally when flip is set.
 */
package unnamed;

/**
 * Matrix transform helper that flips the content horizontally (mirror effect).
 */
public class MirrorMatrixHelper extends ChartTransformer {
    public MirrorMatrixHelper(ZoomController zoomController) {
        super(zoomController);
    }

    @Override
    public void applyFlip(boolean flip) {
        // The reset happens first so that repeated calls never stack transforms.
        matrix.reset();
        if (!flip) {
            matrix.postTranslate(zoom.getLeftEdge(), zoom.getContentHeight() - zoom.getBottomOffset());
            return;
        }
        matrix.setTranslate(-(zoom.getContentWidth() - zoom.getRightOffset()),
                zoom.getContentHeight() - zoom.getBottomOffset());
        // Scaling after the translation negates both x and the shift, so x becomes (contentWidth -
        // rightOffset) - x.
        matrix.postScale(-1, 1);
    }
}
