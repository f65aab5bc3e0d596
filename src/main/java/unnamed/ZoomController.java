/*
 * Tracks a 2D zoom-and-pan transform for a view and keeps it inside limits. contentWidth and
 * contentHeight are the view size, and contentRect the drawing area inside it, kept as fixed
 * insets from the edges by setRect and setContentSize. Incoming matrices go through applyMatrix,
 * which copies them into the owned matrix, clamps scale to per-axis minimum and maximum and
 * translation to the content size plus overscroll margins, and writes the result back. Each
 * scale-limit setter reapplies the clamp to the current matrix right away.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class ZoomController
{
    /**
     * Current clamped transform; getMatrix hands out this same object, so changes made through it
     * bypass the limits until the next clamp.
     */
    public final Matrix matrix;
    /**
     * Drawing area in view pixels; getRect returns this live object.
     */
    public RectF contentRect;
    public float contentWidth;
    public float contentHeight;
    public float minScaleY;
    public float maxScaleY;
    public float minScaleX;
    public float maxScaleX;
    public float scaleX;
    public float scaleY;
    public float transX;
    public float transY;
    /**
     * Overscroll margins in pixels, letting translation go this far past the content bounds.
     */
    public float marginX;
    public float marginY;
    public float[] matrixValues;
    public Matrix tempMatrix;
    /**
     * Scratch array for applyLimits, reused on every call.
     */
    public final float[] matrixBuffer;
    
    public ZoomController() {
        this.matrix = new Matrix();
        this.contentRect = new RectF();
        this.contentWidth = 0.0f;
        this.contentHeight = 0.0f;
        // Minimum scales start at 1 and maximum scales unlimited, so content can zoom in but not
        // below its natural size.
        this.minScaleY = 1.0f;
        this.maxScaleY = Float.MAX_VALUE;
        this.minScaleX = 1.0f;
        this.maxScaleX = Float.MAX_VALUE;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.transX = 0.0f;
        this.transY = 0.0f;
        this.marginX = 0.0f;
        this.marginY = 0.0f;
        this.matrixValues = new float[9];
        this.tempMatrix = new Matrix();
        this.matrixBuffer = new float[9];
    }
    
    /**
     * Compares with the argument truncated to two decimals: 123.456 becomes 12345 after
     * multiplying and casting, so the test is bottom >= 123.45.
     */
    public boolean isBottomReached(float rectBottom) {
        return this.contentRect.bottom >= (int)(rectBottom * 100.0f) / 100.0f;
    }
    
    /**
     * Allows one pixel of slack: left 10.5 passes for an argument of 9.5.
     */
    public boolean isLeftEdge(float density) {
        return this.contentRect.left <= 1.0f + density;
    }
    
    /**
     * Truncates like isBottomReached and subtracts one pixel of slack; for 200.567 right must be
     * at least 199.56.
     */
    public boolean isRightEdge(float density) {
        return this.contentRect.right >= (int)(density * 100.0f) / 100.0f - 1.0f;
    }
    
    public boolean isTopEdge(float density) {
        return this.contentRect.top <= density;
    }
    
    public boolean isHorizontallyWithin(float density) {
        return this.isLeftEdge(density) && this.isRightEdge(density);
    }
    
    public boolean isVerticallyWithin(float density) {
        return this.isTopEdge(density) && this.isBottomReached(density);
    }
    
    /**
     * Reads scale (entries 0 and 4) and translation (2 and 5) in the Android matrix layout, clamps
     * them and writes them back, leaving skew and perspective entries as they were. X translation
     * is held in [-width*(scaleX-1) - marginX, marginX], so width 100, scale 2 and no margin give
     * [-100, 0]; Y uses the mirrored range [-marginY, height*(scaleY-1) + marginY], here [0, 100].
     * A null rectF counts as zero size, leaving only the margins.
     */
    public void applyLimits(final Matrix matrix, final RectF rectF) {
        matrix.getValues(this.matrixBuffer);
        final float n = this.matrixBuffer[2];
        final float n2 = this.matrixBuffer[0];
        final float n3 = this.matrixBuffer[5];
        final float n4 = this.matrixBuffer[4];
        this.scaleX = Math.min(Math.max(this.minScaleX, n2), this.maxScaleX);
        this.scaleY = Math.min(Math.max(this.minScaleY, n4), this.maxScaleY);
        float width = 0.0f;
        float height = 0.0f;
        if (rectF != null) {
            width = rectF.width();
            height = rectF.height();
        }
        this.transX = Math.min(Math.max(n, -width * (this.scaleX - 1.0f) - this.marginX), this.marginX);
        this.transY = Math.max(Math.min(n3, height * (this.scaleY - 1.0f) + this.marginY), -this.marginY);
        this.matrixBuffer[2] = this.transX;
        this.matrixBuffer[0] = this.scaleX;
        this.matrixBuffer[5] = this.transY;
        this.matrixBuffer[4] = this.scaleY;
        matrix.setValues(this.matrixBuffer);
    }
    
    public float getBottomOffset() {
        return this.contentHeight - this.contentRect.bottom;
    }
    
    public float getLeftEdge() {
        return this.contentRect.left;
    }
    
    public float getRightOffset() {
        return this.contentWidth - this.contentRect.right;
    }
    
    public float getTopEdge() {
        return this.contentRect.top;
    }
    
    /**
     * Clamps the given matrix through the owned copy and writes the result back into the same
     * argument object, which is also returned; with b set the view is asked to redraw.
     */
    public Matrix applyMatrix(final Matrix matrix, final View view, final boolean b) {
        this.matrix.set(matrix);
        this.applyLimits(this.matrix, this.contentRect);
        if (b) {
            view.invalidate();
        }
        matrix.set(this.matrix);
        return matrix;
    }
    
    /**
     * Arguments are left, top and the right and bottom insets; right and bottom are derived from
     * the content size, so width 500 and inset 20 give right 480.
     */
    public void setRect(final float n, final float n2, final float n3, final float n4) {
        this.contentRect.set(n, n2, this.contentWidth - n3, this.contentHeight - n4);
    }
    
    /**
     * Reads the current insets before the size changes so they survive it: with right 480 in width
     * 500, a new width 600 moves right to 580. From the initial empty rect and zero size, all
     * insets are zero and the rect fills the new size.
     */
    public void setContentSize(final float contentWidth, final float contentHeight) {
        final float leftEdge = this.getLeftEdge();
        final float topEdge = this.getTopEdge();
        final float rightOffset = this.getRightOffset();
        final float bottomOffset = this.getBottomOffset();
        this.contentHeight = contentHeight;
        this.contentWidth = contentWidth;
        this.setRect(leftEdge, topEdge, rightOffset, bottomOffset);
    }
    
    /**
     * The margin is stored in pixels and takes effect only at the next clamp, as no clamp runs
     * here.
     */
    public void setOverScrollX(final float n) {
        this.marginX = DensityUtils.toPixels(n);
    }
    
    public void setOverScrollY(final float n) {
        this.marginY = DensityUtils.toPixels(n);
    }
    
    /**
     * 0 means no upper limit; the clamp is reapplied at once.
     */
    public void setMaxScaleX(final float n) {
        float maxValue = n;
        if (n == 0.0f) {
            maxValue = Float.MAX_VALUE;
        }
        this.maxScaleX = maxValue;
        this.applyLimits(this.matrix, this.contentRect);
    }
    
    public void setMaxScaleY(final float n) {
        float maxValue = n;
        if (n == 0.0f) {
            maxValue = Float.MAX_VALUE;
        }
        this.maxScaleY = maxValue;
        this.applyLimits(this.matrix, this.contentRect);
    }
    
    /**
     * The first argument is the minimum, raised to 1 if below; the second is the maximum, with 0
     * meaning unlimited. Both are stored before a single clamp runs.
     */
    public void setScaleXRange(final float maxScaleX, final float n) {
        float maxScaleX2 = n;
        if (n == 0.0f) {
            maxScaleX2 = Float.MAX_VALUE;
        }
        float minScaleX = maxScaleX;
        if (maxScaleX < 1.0f) {
            minScaleX = 1.0f;
        }
        this.minScaleX = minScaleX;
        this.maxScaleX = maxScaleX2;
        this.applyLimits(this.matrix, this.contentRect);
    }
    
    public void setScaleYRange(final float minScaleY, final float n) {
        float maxScaleY = n;
        if (n == 0.0f) {
            maxScaleY = Float.MAX_VALUE;
        }
        float minScaleY2 = minScaleY;
        if (minScaleY < 1.0f) {
            minScaleY2 = 1.0f;
        }
        this.minScaleY = minScaleY2;
        this.maxScaleY = maxScaleY;
        this.applyLimits(this.matrix, this.contentRect);
    }
    
    /**
     * Values below 1 are raised to 1, so this setter never allows zooming out past the natural
     * size.
     */
    public void setMinScaleX(final float minScaleX) {
        float minScaleX2 = minScaleX;
        if (minScaleX < 1.0f) {
            minScaleX2 = 1.0f;
        }
        this.minScaleX = minScaleX2;
        this.applyLimits(this.matrix, this.contentRect);
    }
    
    public void setMinScaleY(final float minScaleY) {
        float minScaleY2 = minScaleY;
        if (minScaleY < 1.0f) {
            minScaleY2 = 1.0f;
        }
        this.minScaleY = minScaleY2;
        this.applyLimits(this.matrix, this.contentRect);
    }
    
    public Matrix createScaleMatrix(final float n, final float n2) {
        final Matrix matrix = new Matrix();
        this.fillScaleMatrix(n, n2, matrix);
        return matrix;
    }
    
    /**
     * setScale replaces every entry, so the copied matrix does not carry over and the result is a
     * pure scale about the origin.
     */
    public void fillScaleMatrix(final float n, final float n2, final Matrix matrix) {
        matrix.reset();
        matrix.set(this.matrix);
        matrix.setScale(n, n2);
    }
    
    /**
     * postScale composes onto the copy of the current matrix, scaling about the pivot (n3, n4) so
     * that point stays fixed; the result is not clamped.
     */
    public void fillScaleMatrixAt(final float n, final float n2, final float n3, final float n4, final Matrix matrix) {
        matrix.reset();
        matrix.set(this.matrix);
        matrix.postScale(n, n2, n3, n4);
    }
    
    /**
     * These compare the clamped scale with its limits, so after a clamp they tell whether a
     * further zoom step in that direction can change anything.
     */
    public boolean canScaleUpX() {
        return this.scaleX < this.maxScaleX;
    }
    
    public boolean canScaleUpY() {
        return this.scaleY < this.maxScaleY;
    }
    
    public boolean canScaleDownX() {
        return this.scaleX > this.minScaleX;
    }
    
    public boolean canScaleDownY() {
        return this.scaleY > this.minScaleY;
    }
    
    /**
     * Shifts the transform so the point in array[0], array[1] ends up at the rect's top-left
     * corner: with left 10 and x 110 the matrix moves by -100. The result is clamped and the view
     * invalidated.
     */
    public void panTo(final float[] array, final View view) {
        final Matrix tempMatrix = this.tempMatrix;
        tempMatrix.reset();
        tempMatrix.set(this.matrix);
        tempMatrix.postTranslate(-(array[0] - this.getLeftEdge()), -(array[1] - this.getTopEdge()));
        this.applyMatrix(tempMatrix, view, true);
    }
    
    public float getRectBottom() {
        return this.contentRect.bottom;
    }
    
    public float getRectHeight() {
        return this.contentRect.height();
    }
    
    public float getRectLeft() {
        return this.contentRect.left;
    }
    
    public float getRectRight() {
        return this.contentRect.right;
    }
    
    public float getRectTop() {
        return this.contentRect.top;
    }
    
    public float getRectWidth() {
        return this.contentRect.width();
    }
    
    public Matrix copyNormalizedMatrix() {
        final Matrix matrix = new Matrix();
        this.resetMatrix(matrix);
        return matrix;
    }
    
    /**
     * Copies the current matrix into the argument with translation 0 and scale 1, keeping skew and
     * perspective entries; the owned matrix is untouched, but both minimum scales are reset to 1
     * without a clamp.
     */
    public void resetMatrix(final Matrix matrix) {
        this.minScaleX = 1.0f;
        this.minScaleY = 1.0f;
        matrix.set(this.matrix);
        final float[] matrixValues = this.matrixValues;
        for (int i = 0; i < 9; ++i) {
            matrixValues[i] = 0.0f;
        }
        matrix.getValues(matrixValues);
        matrixValues[2] = 0.0f;
        matrixValues[5] = 0.0f;
        matrixValues[0] = 1.0f;
        matrixValues[4] = 1.0f;
        matrix.setValues(matrixValues);
    }
    
    public float getContentHeight() {
        return this.contentHeight;
    }
    
    public float getContentWidth() {
        return this.contentWidth;
    }
    
    public PooledPointF getCenter() {
        return PooledPointF.obtain(this.contentRect.centerX(), this.contentRect.centerY());
    }
    
    /**
     * Returns the live rect, so callers that change it change the controller's bounds.
     */
    public RectF getRect() {
        return this.contentRect;
    }
    
    public Matrix getMatrix() {
        return this.matrix;
    }
    
    public float getScaleX() {
        return this.scaleX;
    }
    
    public float getScaleY() {
        return this.scaleY;
    }
    
    public boolean hasContent() {
        return this.contentHeight > 0.0f && this.contentWidth > 0.0f;
    }
    
    /**
     * True only when neither overscroll margin is positive.
     */
    public boolean isWithinMargins() {
        return this.marginX <= 0.0f && this.marginY <= 0.0f;
    }
    
    public boolean isScaleWithinLimits() {
        return this.isScaleXWithinLimits() && this.isScaleYWithinLimits();
    }
    
    /**
     * True when scaleX is at or below minScaleX and minScaleX is at most 1; as the setters keep
     * minScaleX at 1 or more and the clamp keeps scaleX at least minScaleX, this means fully
     * zoomed out at scale 1.
     */
    public boolean isScaleXWithinLimits() {
        return !(this.scaleX > this.minScaleX) && !(this.minScaleX > 1.0f);
    }
    
    public boolean isScaleYWithinLimits() {
        return !(this.scaleY > this.minScaleY) && !(this.minScaleY > 1.0f);
    }
    
    /**
     * Point test with x and y: each check passes the same coordinate to both edge tests, so x must
     * lie within the rect's span give or take about one pixel, and y between top and the truncated
     * bottom.
     */
    public boolean isInsideAt(final float n, final float n2) {
        return this.isHorizontallyWithin(n) && this.isVerticallyWithin(n2);
    }
}
