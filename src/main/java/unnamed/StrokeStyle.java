/*
 * Exposes only getters that describe how a series is drawn: it adds to LegendStyle the dash
 * effect, per-index colours, stroke width, miter limit, opacity, join and corner style, fill and
 * stroke flags, and the y range of the entries.
 */
package unnamed;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.LineDataSet;

public interface StrokeStyle extends LegendStyle {
    public DashPathEffect getDashPathEffect();

    public AxisMinimumProvider getPathShape();

    public int getColorAt(int index);
    public int getSegmentCount();

    public float getMiterLimit();

    public float getStrokeWidth();
    public float getOpacity();
    public int getJoinStyle();

    public boolean isAntiAlias();

    public boolean isFilled();
    public boolean isStroked();

    public LineDataSet.Mode getCornerType();

    /** The highest and lowest y of the set's entries. */
    public float getYMax();
    public float getYMin();
}
