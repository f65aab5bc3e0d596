/*
 * Draws a vertical value axis on an Android Canvas: the axis line at the left or right edge of the
 * content rect, horizontal grid lines, a limit line at data value 0, and the axis labels.
 * computePositions turns the values in axis.positions into pixel y coordinates, and both
 * drawAxisLabels and drawGridLines use it. It returns the shared gridPositions buffer, which stays
 * valid only until the next call. Grid and limit lines are drawn inside a saved clip that is
 * restored before the method returns, and the Path, RectF and float buffer fields are reused from
 * frame to frame.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;

public class ChartAxisRenderer extends BaseRenderer {

    public Path gridPath = new Path();
    public RectF gridClipRect = new RectF();
    /**
     * Interleaved x,y pairs, two floats per label; computePositions writes only the odd (y) slots.
     */
    public float gridPositions[] = new float[2];
    public Paint limitLinePaint;
    public Path limitLinePath = new Path();
    public RectF limitClipRect = new RectF();
    public Transformer2 axis;
    public Path pathBuffer = new Path();
    public float[] pointBuffer = new float[2];
    public RectF textBounds = new RectF();


    public ChartAxisRenderer(ZoomController vph, Transformer2 xAxis, ChartTransformer t) {
        super(vph, t, xAxis);
        this.axis = xAxis;
        // limitLinePaint is created only when the base class supplied a zoomController, and
        // drawLimitLines relies on it.
        if (zoomController != null) {
            labelPaint.setColor(Color.BLACK);
            labelPaint.setTextSize(DensityUtils.dpToPx(10f));
            limitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            limitLinePaint.setColor(Color.GRAY);
            limitLinePaint.setStrokeWidth(1f);
            limitLinePaint.setStyle(Paint.Style.STROKE);
        }
    }

    public void drawLabelText(Canvas c, float posX, float positions[], float labelOffset) {
        // Hidden end labels are skipped by moving the loop bounds: with labelCount 5 and both ends
        // hidden, i runs 1..3 and three labels are drawn. positions holds x,y pairs, so the y of
        // label i is at index i*2+1.
        for (int i = (!axis.isFirstLabelDrawn()) ? 1 : 0, end = (axis.isLastLabelDrawn()) ? axis.labelCount : axis.labelCount - 1; i < end; i++) {
            c.drawText(axis.getLabel(i), posX, positions[i * 2 + 1] + labelOffset, labelPaint);
        }
    }

    public void drawLimitLines(Canvas canvas) {
        int clipRestoreCount = canvas.save();
        limitClipRect.set(zoomController.getRect());
        // The negative inset grows the clip up and down by the line width, so a line lying on the
        // top or bottom edge is not cut in half.
        limitClipRect.inset(0.f, -axis.getLimitLineWidth());
        canvas.clipRect(limitClipRect);

        // Data point (0, 0) is mapped to pixels and only its y is used, which gives a full-width
        // horizontal line at value 0.
        PixelPoint pts = matrix.transform(0f, 0f);
        limitLinePaint.setColor(axis.getLimitLineColor());
        limitLinePaint.setStrokeWidth(axis.getLimitLineWidth());
        limitLinePath.reset();
        limitLinePath.moveTo(zoomController.getRectLeft(), (float) pts.y);
        limitLinePath.lineTo(zoomController.getRectRight(), (float) pts.y);
        canvas.drawPath(limitLinePath, limitLinePaint);

        // Restoring to the saved count removes the clip, so later drawing on this canvas is not
        // limited by it.
        canvas.restoreToCount(clipRestoreCount);
    }

    public RectF computeClipBounds() {
        gridClipRect.set(zoomController.getRect());
        // Grows the content rect vertically by inset so grid lines at the extremes stay visible;
        // the RectF returned is the reused field.
        gridClipRect.inset(0.f, -inset.getValue());
        return gridClipRect;
    }

    public float[] computePositions() {
        // The array is reallocated only when the label count changed; otherwise the previous array
        // is reused and its x slots keep their earlier values.
        if (gridPositions.length != axis.labelCount * 2) {
            gridPositions = new float[axis.labelCount * 2];
        }
        float[] positions = gridPositions;
        for (int i = 0; i < positions.length; i += 2) {
            positions[i + 1] = axis.positions[i / 2];
        }
        // Converts the y values from data units to pixels in place; for example, label value 50
        // becomes the screen row where 50 lies under the current zoom.
        matrix.transformInPlace(positions);
        return positions;
    }

    public Path buildGridLinePath(Path p, int i, float[] positions) {
        // i is the even index of a pair, so positions[i + 1] is the label's pixel y; the line runs
        // from getLeftEdge to the right edge of the content rect.
        p.moveTo(zoomController.getLeftEdge(), positions[i + 1]);
        p.lineTo(zoomController.getRectRight(), positions[i + 1]);
        return p;
    }

    public void drawAxisLabels(Canvas c) {
        if (!axis.isEnabled() || !axis.isLabelEnabled()) return;

        float[] positions = computePositions();

        labelPaint.setTypeface(axis.getTypeface());
        labelPaint.setTextSize(axis.getTextSize());
        labelPaint.setColor(axis.getTextColor());

        final float labelDist = axis.getLabelGap();
        float capHeight = DensityUtils.measureCapHeight(labelPaint, "A");
        // Moves the text down by part of the cap height so the label looks centred on its grid
        // line; for example, a cap height of 10 px and padding of 2 give 10/2.5+2 = 6 px.
        final float labelCapShift = capHeight / 2.5f + axis.getLabelPadding();

        float labelPosX = 0f;

        // Alignment makes the text grow away from its anchor. On the left side outside the chart,
        // right-aligned text ends labelDist to the left of the edge; inside, left-aligned text
        // starts labelDist to the right of it. The right side mirrors this.
        if (axis.getSide() == Transformer2.Side.LEFT) {
            if (axis.getPlacement() == Transformer2.Placement.OUTSIDE_CHART) {
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                labelPosX = zoomController.getLeftEdge() - labelDist;
            } else {
                labelPaint.setTextAlign(Paint.Align.LEFT);
                labelPosX = zoomController.getLeftEdge() + labelDist;
            }
        } else {
            if (axis.getPlacement() == Transformer2.Placement.OUTSIDE_CHART) {
                labelPaint.setTextAlign(Paint.Align.LEFT);
                labelPosX = zoomController.getRectRight() + labelDist;
            } else {
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                labelPosX = zoomController.getRectRight() - labelDist;
            }
        }

        drawLabelText(c, labelPosX, positions, labelCapShift);
    }

    public void drawAxisLine(Canvas c) {
        if (!axis.isEnabled() || axis.isAxisLineEnabled() == false)
            return;

        axisPaint.setColor(axis.getAxisColor());
        axisPaint.setStrokeWidth(axis.getAxisWidth());

        // The axis line spans the full content height at the edge where the axis sits.
        if (axis.getSide() == Transformer2.Side.LEFT) {
            c.drawLine(zoomController.getRectLeft(), zoomController.getRectTop(), zoomController.getRectLeft(), zoomController.getRectBottom(), axisPaint);
        } else {
            c.drawLine(zoomController.getRectRight(), zoomController.getRectTop(), zoomController.getRectRight(), zoomController.getRectBottom(), axisPaint);
        }
    }

    public void drawGridLines(Canvas c) {

        if (!axis.isEnabled())
            return;

        if (axis.isGridEnabled()) {
            int clipRestoreCount = c.save();
            c.clipRect(computeClipBounds());
            float[] positions = computePositions();

            gridPaint.setColor(axis.getGridColor());
            gridPaint.setStrokeWidth(axis.getGridWidth());
            gridPaint.setPathEffect(axis.getGridEffect());
            Path gridLinePath = gridPath;
            gridLinePath.reset();
            for (int i = 0; i < positions.length; i += 2) {
                c.drawPath(buildGridLinePath(gridLinePath, i, positions), gridPaint);
                // The shared path is reset after each draw so it holds one line at a time;
                // otherwise each drawPath call would also redraw every earlier line.
                gridLinePath.reset();
            }
            c.restoreToCount(clipRestoreCount);
        }

        // Limit lines are drawn even when grid lines are off, and the grid clip has already been
        // restored at this point.
        if (axis.isLimitLinesEnabled())
            drawLimitLines(c);
    }

    public void drawLimitLineLabels(Canvas canvas) {
        List limitLines = axis.getLimitLines();
        // Nothing is drawn when the axis has no limit lines.
        if (limitLines == null || limitLines.size() <= 0)
            return;
        float[] pts = pointBuffer;
        pts[0] = 0;
        pts[1] = 0;
        Path limitLinePath = pathBuffer;
        limitLinePath.reset();
        for (int i = 0; i < limitLines.size(); i++) {
            Object l = limitLines.get(i);
            LimitLineCheck.check(l); throw null;
        }
    }
}
