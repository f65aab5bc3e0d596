/*
 * Draws pie chart extras around an offscreen bitmap. drawData keeps an ARGB_4444 bitmap sized to
 * the content area, erases it each pass and keeps a Canvas on it. drawValues then draws the hole
 * into that bitmap, copies the bitmap onto the view canvas and draws the center text directly on
 * top. Scratch rects, paths and the text layout are reused across frames, and recycle drops the
 * bitmap so the next drawData rebuilds it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Renderer class that is responsible for rendering the diagram in the PieChart.
 */
public class PieChartRenderer extends AbstractChartRenderer {


    public PieChart chart3;

    /**
     * paint object for drawing the hole in the center of the pie chart
     */
    public Paint holePaint;

    /**
     * Base alpha 105; drawHole scales it temporarily by the animation phases and then restores it.
     */
    public Paint transparentCirclePaint;

    /**
     * paint object used for drawing the center text
     */
    public TextPaint centerTextPaint;

    /**
     * A separate value paint returned by getValuePaint, configured like the inherited valuePaint.
     */
    public Paint valuePaint2;

    public Paint strokePaint;

    /**
     * Cached layout of the center text, rebuilt only when the text or its bounds change.
     */
    public StaticLayout layout;


    public PieChartRenderer(PieChart chart3, ChartAnimator context, ZoomController animator) {
        super(context, animator);
        this.chart3 = chart3;

        holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        holePaint.setColor(Color.WHITE);
        holePaint.setStyle(Paint.Style.FILL);

        transparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentCirclePaint.setColor(Color.WHITE);
        transparentCirclePaint.setStyle(Paint.Style.FILL);
        transparentCirclePaint.setAlpha(105);

        centerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextSize(DensityUtils.dpToPx(12f));

        valuePaint.setTextSize(DensityUtils.dpToPx(13f));
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        valuePaint2=new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint2.setColor(Color.WHITE);
        valuePaint2.setTextAlign(Paint.Align.CENTER);
        valuePaint2.setTextSize(DensityUtils.dpToPx(13f));

        strokePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void initBuffers() {

    }

    /**
     * A weak reference, so the offscreen bitmap can be reclaimed; drawData recreates it when get()
     * returns null.
     */
    public WeakReference<Bitmap> bitmapRef;

    /**
     * Canvas bound to the offscreen bitmap. drawHole draws here, not on the canvas passed in.
     */
    public Canvas canvas;

    @Override
    public void drawData(Canvas canvas) {

        // The float sizes are truncated. A content width of 0.7, for example, becomes 0 and
        // returns without creating a bitmap.
        int width = (int)state.getContentWidth();
        int height = (int)state.getContentHeight();

        Bitmap drawBitmap = bitmapRef == null ? null : bitmapRef.get();
        if (drawBitmap == null
                || drawBitmap.getWidth() != width
                || drawBitmap.getHeight() != height) {

            if (width > 0 && height > 0) {
                drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                bitmapRef = new WeakReference<Bitmap>(drawBitmap);
                this.canvas = new Canvas(drawBitmap);
            } else
                return;
        }

        // Erasing every pass stops the previous frame's pixels from showing through.
        drawBitmap.eraseColor(Color.TRANSPARENT);

        Objects.requireNonNull(chart3.getData());
        throw null;
    }

    public RectF textBounds=new RectF();

    /**
     * Scratch rects: index 0 holds the circle bounds and index 1 the inset text bounds in
     * drawCenterText.
     */
    public RectF[] rectBounds=new RectF[]{new RectF(),new RectF(),new RectF()};

    public Path drawPath=new Path();

    public RectF emptyBounds = new RectF();

    @Override
    public void drawValues(Canvas c) {

       // The hole must go into the bitmap before the copy. The bitmap from drawData must already
       // exist here, or bitmapRef.get() fails.
       drawHole(c);
        c.drawBitmap(bitmapRef.get(), 0, 0, null);

        drawCenterText(c);
    }


    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {

        // The inner arc applies when the hole is drawn over the slices; with rounded slices this
        // method returns at once.
        boolean drawInnerArc = chart3.isDrawHoleEnabled() && !chart3.isDrawSlicesUnderHoleEnabled();

        if (drawInnerArc && chart3.isDrawRoundedSlicesEnabled()) return;

        chart.getPhaseX();
        chart.getPhaseY();

        chart3.getRotationAngle();

        float[] drawAngles = chart3.getDrawAngles();
        chart3.getAbsoluteAngles();
        MPPointF center = chart3.getCenterCircleBox();
        chart3.getRadius();
        if (drawInnerArc) chart3.getHoleRadius();

        centerCircleBox.set(0,0,0,0);

        for (int i = 0; i < indices.length; i++) {

            int xIndex = (int) indices[i].getX();

            // Highlights whose x index is beyond the angle array are skipped.
            if (xIndex >= drawAngles.length) continue;

            Objects.requireNonNull(chart3.getData());
            indices[i].getDataSetIndex();
            throw null;
        }

        MPPointF.recycleInstance(center);
    }

    @Override
    public void drawExtras(Canvas c) {

        chart3.getCenterCircleBox();
        chart3.getRadius();
        chart3.getRotationAngle();
        chart3.getDrawAngles();
        chart3.getAbsoluteAngles();
        chart.getPhaseX();
        chart.getPhaseY();
        chart3.getHoleRadius();
        chart3.getHoleRadius();
        if (chart3.isDrawHoleEnabled() && !chart3.isDrawSlicesUnderHoleEnabled()) {
            chart3.isDrawRoundedSlicesEnabled();
        }
        Objects.requireNonNull(chart3.getData());
        throw null;
    }

    public RectF centerCircleBox = new RectF();

    /**
     * Path for drawing the transparent circle around the hole
     */
    public Path holeRingPath = new Path();
    /**
     * Reused oval clip that keeps the center text inside the circle.
     */
    public Path clipPath = new Path();
    /**
     * The text the cached layout was built from; compared on each call.
     */
    public CharSequence centerText;


    public void drawCenterText(Canvas c) {

        CharSequence centerText = chart3.getCenterText();

        if (chart3.isDrawCenterTextEnabled() && centerText != null) {

            MPPointF center = chart3.getCenterCircleBox();
            MPPointF offset = chart3.getCenterTextOffset();

            float x = center.x + offset.x;
            float y = center.y + offset.y;

            // Hole radius as a percent of the pie radius. For example, radius 200 with hole 50
            // gives 100; without a drawn hole the full radius is used.
            float innerRadius = (chart3.isDrawHoleEnabled() && !chart3.isDrawSlicesUnderHoleEnabled())?
                    chart3.getRadius() * (chart3.getHoleRadius() / 100.f)
                    : chart3.getRadius();

            RectF[] boundsArray = rectBounds;
            RectF boundingRect = boundsArray[0];
            boundingRect.left = x - innerRadius;
            boundingRect.top = y - innerRadius;
            boundingRect.right = x + innerRadius;
            boundingRect.bottom = y + innerRadius;

            RectF textBounds = boundsArray[1];
            textBounds.set(boundingRect);

            float radiusPercent = chart3.getCenterTextRadiusPercent() / 100.f;
            // Shrinks the box to that fraction, centered. For example, width 200 at 80% insets 20
            // per side, leaving 160. Zero or negative keeps the full box.
            if (radiusPercent > 0.0) {
                textBounds.inset((textBounds.width() - textBounds.width() * radiusPercent) / 2.f,
                        (textBounds.height() - textBounds.height() * radiusPercent) / 2.f);
            }

            // On the first call the cached text is null, so the layout is always built before use.
            if (!centerText.equals(this.centerText) || !textBounds.equals(this.textBounds)) {

                this.textBounds.set(textBounds);
                this.centerText = centerText;
                float width = this.textBounds.width();

                layout = new StaticLayout(centerText, 0, centerText.length(), this.centerTextPaint,
                        (int)Math.max(Math.ceil(width), 1.d),
                        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            }

            float layoutHeight = layout.getHeight();

            c.save();
            Path path = clipPath;
            path.reset();
            path.addOval(boundingRect, Path.Direction.CW);
            c.clipPath(path);
            // Centers the layout vertically in the text box. save/restore undoes both the clip and
            // the translation.
            c.translate(textBounds.left, textBounds.top + (textBounds.height() - layoutHeight) / 2.f);
            layout.draw(c);
            c.restore();

            // Returns the pooled points obtained from the chart.
            MPPointF.recycleInstance(center);
            MPPointF.recycleInstance(offset);

        }
    }


    /**
     * draws the hole in the center of the chart and the transparent circle /
     * hole
     */
    public void drawHole(Canvas c) {

        // Needs the offscreen canvas, so nothing is drawn before drawData has created it.
        if (chart3.isDrawHoleEnabled() && canvas != null) {


            float radius = chart3.getRadius();
            float holeRadius = radius * (chart3.getHoleRadius() / 100);
            MPPointF center = chart3.getCenterCircleBox();

            // A fully transparent hole paint skips the fill.
            if (Color.alpha(holePaint.getColor()) > 0) {

                canvas.drawCircle(center.x, center.y, holeRadius, holePaint);
            }

            // The ring is drawn only when its radius percent exceeds the hole's, so a ring inside
            // the hole is never drawn.
            if (Color.alpha(transparentCirclePaint.getColor()) > 0
                    && chart3.getTransparentCircleRadius() > chart3.getHoleRadius()) {

                int alpha = transparentCirclePaint.getAlpha();
                float secondHoleRadius = radius * (chart3.getTransparentCircleRadius() / 100);

                // Fades with the animation. For example, alpha 105 at phases 0.5 and 1 gives 52.
                transparentCirclePaint.setAlpha((int) (alpha * chart.getPhaseX() * chart.getPhaseY()));

                Path holeCirclePath = holeRingPath;
                holeCirclePath.reset();
                holeCirclePath.addCircle(
                        center.x,
                        center.y,
                        secondHoleRadius,
                        Path.Direction.CW);
                // Under the default winding fill, the inner circle traced opposite to the outer
                // leaves the hole unfilled, so only the ring is painted.
                holeCirclePath.addCircle(
                        center.x,
                        center.y,
                        holeRadius,
                        Path.Direction.CCW);

                canvas.drawPath(holeCirclePath, transparentCirclePaint);

                transparentCirclePaint.setAlpha(alpha);
            }


            MPPointF.recycleInstance(center);
        }
    }

    /**
     * Returns the Paint object used for drawing the center text.
     */
    public TextPaint getTextPaint() {
        return centerTextPaint;
    }

    /**
     * Returns valuePaint2, not the inherited valuePaint.
     */
    public Paint getValuePaint() {
        return valuePaint2;
    }

    /**
     * Returns the paint object used for drawing the hole in the center of the
     * PieChart
     */
    public Paint getHolePaint() {
        return holePaint;
    }

    /**
     * Returns the paint object used for drawing the transparent circle in the
     * center of the PieChart
     */
    public Paint getTransparentCirclePaint() {
        return transparentCirclePaint;
    }

    public void recycle() {
        // The canvas is detached before the bitmap is recycled, so it no longer refers to a
        // recycled bitmap. A null bitmapRef makes the next drawData create a fresh one.
        if(canvas!=null) {
            canvas.setBitmap(null);
            canvas = null;
        }
        if(bitmapRef!=null) {
            Bitmap bitmap = bitmapRef.get();
            if (bitmap != null) bitmap.recycle();
            bitmapRef.clear();
            bitmapRef=null;
        }
    }

}
