package unnamed;

import android.graphics.Canvas;
import android.graphics.Path;

/**
 * Draws straight grid lines across a pane to mimic chart grids, respecting {@link LineStyle} settings.
 */
public abstract class GridLayer extends BarLineScatterCandleBubbleRenderer {
    public Path gridPath;

    /**
     * Prepares the grid renderer with a dedicated line path buffer.
     */
    public GridLayer(ChartAnimator context, ZoomController zoomController) {
        super(context, zoomController);
        // A single path is reused for every line to avoid allocating during drawing.
        gridPath = new Path();
    }

    /**
     * Draws horizontal and vertical grid lines using the provided style parameters.
     */
    public void drawGridLines(Canvas canvas, float verticalX, float horizontalY, LineStyle style) {
        // draw vertical and horizontal lines
        borderPaint.setColor(style.getColor());
        // The shared paint is reconfigured on every call because each style may set a different
        // color, width and dash.
        borderPaint.setStrokeWidth(style.getStrokeWidth());
        borderPaint.setPathEffect(style.getPathEffect());

        if (style.isVerticalEnabled()) {
            // The path is reset before each line so the earlier line is not drawn a second time.
            gridPath.reset();
            // Each line spans the full current chart rectangle from the zoom controller.
            gridPath.moveTo(verticalX, state.getRectTop());
            gridPath.lineTo(verticalX, state.getRectBottom());
            canvas.drawPath(gridPath, borderPaint);
        }

        if (style.isHorizontalEnabled()) {
            gridPath.reset();
            gridPath.moveTo(state.getRectLeft(), horizontalY);
            gridPath.lineTo(state.getRectRight(), horizontalY);
            canvas.drawPath(gridPath, borderPaint);
        }
    }
}
