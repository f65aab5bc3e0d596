// Small working replacement for MPAndroidChart v3 (not served): ViewPortHandler, the content rect and the zoom/drag matrix.
// The app holds a copy of this class as unnamed.ZoomController; ViewPortHandler extends it and adds the library's own names.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import unnamed.ZoomController;

public class ViewPortHandler extends ZoomController {

    /** Clamps and stores the matrix, like applyMatrix. */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        return applyMatrix(newMatrix, chart, invalidate);
    }

    /** A matrix without zoom or drag. */
    public Matrix fitScreen() {
        return copyNormalizedMatrix();
    }

    public Matrix getMatrixTouch() {
        return getMatrix();
    }

    public RectF getContentRect() {
        return getRect();
    }

    public float contentLeft() {
        return getRectLeft();
    }

    public float contentTop() {
        return getRectTop();
    }

    public float contentWidth() {
        return getRectWidth();
    }

    public float contentHeight() {
        return getRectHeight();
    }

    public float getChartWidth() {
        return getContentWidth();
    }

    public float getChartHeight() {
        return getContentHeight();
    }

    public boolean hasChartDimens() {
        return hasContent();
    }
}
