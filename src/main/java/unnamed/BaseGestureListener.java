package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Base of a chart's touch listener: feeds the chart's touches to a gesture detector, remembers
 * the last gesture and the highlighted value, and tells the chart's gesture listener when a
 * gesture starts and ends.
 */
public abstract class BaseGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    public enum Gesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    public Gesture lastGesture = Gesture.NONE;
    /** 0 none; subclasses set their own modes (6 rotating). */
    public int touchMode = 0;
    public Highlight lastHighlighted;
    public final GestureDetector gestureDetector;
    public final Chart chart;

    public BaseGestureListener(Chart chart) {
        this.chart = chart;
        this.gestureDetector = new GestureDetector(chart.getContext(), this);
    }

    public void beginGesture(MotionEvent me) {
        OnChartGestureListener l = chart.getOnChartGestureListener();
        if (l != null) l.onChartGestureStart(me, ChartTouchListener.ChartGesture.valueOf(lastGesture.name()));
    }

    public void notifyListener(MotionEvent me) {
        OnChartGestureListener l = chart.getOnChartGestureListener();
        if (l != null) l.onChartGestureEnd(me, ChartTouchListener.ChartGesture.valueOf(lastGesture.name()));
    }

    /** Highlights h, or clears the highlight when h is null or the value already highlighted. */
    public void performHighlight(Highlight h, MotionEvent e) {
        if (h == null || h.equalTo(lastHighlighted)) {
            chart.highlightValue(null, true);
            lastHighlighted = null;
        } else {
            chart.highlightValue(h, true);
            lastHighlighted = h;
        }
    }

    public static float distance(float eventX, float startX, float eventY, float startY) {
        float dx = eventX - startX;
        float dy = eventY - startY;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
