/*
 * Serves as a Clipper over DenseMatrix values by passing CoordUtil conversions to a delegate, and
 * it reports itself as neither closed nor degenerate. The constructor's delegate replaces the
 * DefaultClipper the field starts with.
 */
package unnamed;

/**
 * Adapts DenseMatrix elements to a delegate that works on DoubleMatrix, copying through reusable
 * buffers. Calls must not overlap across threads, because the buffers are shared.
 */
public abstract class LineClipAdapter implements Clipper {
    public Clipper delegate = new DefaultClipper();
    /**
     * Each buffer starts at 1×1 and is reshaped to the argument's dimensions before every copy, so
     * one adapter handles inputs of any size.
     */
    public DoubleMatrix pointBuffer = new DoubleMatrix(1, 1);
    public DoubleMatrix sourceBuffer = new DoubleMatrix(1, 1);
    public DoubleMatrix targetBuffer = new DoubleMatrix(1, 1);

    public LineClipAdapter(Clipper delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean isDegenerate() {
        return false;
    }

    /**
     * Casts without checking; an element that is not a DenseMatrix throws ClassCastException.
     */
    @Override
    public void transform(Element source, Element target) {
        this.transformSegment((DenseMatrix)source, (DenseMatrix)target);
    }

    @Override
    public boolean contains(Element element) {
        return this.containsPoint((DenseMatrix)element);
    }

    public boolean containsPoint(DenseMatrix point) {
        this.pointBuffer.reshape(point.rows, point.cols, false);
        CoordUtil.toDoubleMatrix(point, this.pointBuffer);
        return this.delegate.contains(this.pointBuffer);
    }

    /**
     * The steps run in this order: size both buffers, copy the source in, let the delegate write
     * the target buffer, then copy that buffer back into `point`. The old contents of `point` are
     * never read.
     */
    public void transformSegment(DenseMatrix matrix, DenseMatrix point) {
        this.sourceBuffer.reshape(matrix.rows, matrix.cols, false);
        this.targetBuffer.reshape(point.rows, point.cols, false);
        CoordUtil.toDoubleMatrix(matrix, this.sourceBuffer);
        this.delegate.transform(this.sourceBuffer, this.targetBuffer);
        CoordUtil.fromDoubleMatrix(this.targetBuffer, point);
    }
}
