// Small working replacement for MPAndroidChart v3 (not served): Highlight, a selected value and where it is drawn.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.components.YAxis;

public class Highlight {
    private final float x;
    private final float y;
    private float xPx;
    private float yPx;
    private final int dataSetIndex;
    private YAxis.AxisDependency axis;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public Highlight(float x, float y, float xPx, float yPx, int dataSetIndex, YAxis.AxisDependency axis) {
        this(x, y, dataSetIndex);
        this.xPx = xPx;
        this.yPx = yPx;
        this.axis = axis;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getXPx() {
        return xPx;
    }

    public float getYPx() {
        return yPx;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    public YAxis.AxisDependency getAxis() {
        return axis;
    }

    public void setDraw(float xPx, float yPx) {
        this.xPx = xPx;
        this.yPx = yPx;
    }

    public boolean equalTo(Highlight h) {
        // Only the data set index and x are compared; the library also compares the stack index
        // and data index, which this stub does not keep.
        return h != null && h.dataSetIndex == dataSetIndex && h.x == x;
    }
}
