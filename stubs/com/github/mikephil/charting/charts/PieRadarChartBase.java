// Small working replacement for MPAndroidChart v3 (not served): PieRadarChartBase, a round chart turned by dragging.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.ChartData;

public abstract class PieRadarChartBase<T extends ChartData> extends Chart<T> {
    private float mRawRotationAngle = 270f;
    private float mRotationAngle = 270f;
    protected boolean mRotateEnabled = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private boolean mDragDecelerationEnabled = true;
    private float mTouchStartAngle;
    private float mDownX;
    private float mDownY;

    public PieRadarChartBase(Context context) {
        super(context);
    }

    public PieRadarChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationAngle(float angle) {
        mRawRotationAngle = angle;
        mRotationAngle = ((angle % 360f) + 360f) % 360f;
        invalidate();
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    public float getRawRotationAngle() {
        return mRawRotationAngle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotateEnabled = enabled;
    }

    public boolean isRotationEnabled() {
        return mRotateEnabled;
    }

    /** Whether the chart keeps turning after a drag is released. */
    public boolean isDragDecelerationEnabled() {
        // Only the flag is kept in this stub, and the touch handling never keeps turning after
        // release, unlike MPAndroidChart's drag deceleration.
        return mDragDecelerationEnabled;
    }

    public void setDragDecelerationEnabled(boolean enabled) {
        mDragDecelerationEnabled = enabled;
    }

    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        // Clamps to 0 through 0.999 as MPAndroidChart does, but the value is never read while
        // turning.
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    public PointF getCenterOffsets() {
        return new PointF(getWidth() / 2f, getHeight() / 2f);
    }

    /** Radius of the round area: half the smaller side, less a margin. */
    public float getRadius() {
        return Math.max(0f, Math.min(getWidth(), getHeight()) / 2f - dp(12));
    }

    /** Angle in degrees (0 to 360, clockwise from the right) of a point around the centre. */
    public float getAngleForPoint(float x, float y) {
        PointF c = getCenterOffsets();
        double angle = Math.toDegrees(Math.atan2(y - c.y, x - c.x));
        return (float) ((angle + 360.0) % 360.0);
    }

    /** The index of the value drawn at an angle around the centre, or -1. */
    public abstract int getIndexForAngle(float angle);

    public float distanceToCenter(float x, float y) {
        PointF c = getCenterOffsets();
        return (float) Math.hypot(x - c.x, y - c.y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTouchStartAngle = getAngleForPoint(mDownX, mDownY) - mRawRotationAngle;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mRotateEnabled) setRotationAngle(getAngleForPoint(event.getX(), event.getY()) - mTouchStartAngle);
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < dp(8)) {
                    performTapHighlight(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }
}
