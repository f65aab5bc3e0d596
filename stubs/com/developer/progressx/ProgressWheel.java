// ProgressX (com.developer.progressx): small working replacement; a round progress wheel that spins or shows a share done.
package com.developer.progressx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a rim circle and a bar arc. While spinning the arc turns at spinSpeed turns per second;
 * otherwise it covers progress (0..1) of the circle, growing towards it unless set instantly.
 */
public class ProgressWheel extends View {
    public int barWidth = 4;
    public int rimWidth = 4;
    public int barColor = 0xAA000000;
    public int rimColor = 0x00FFFFFF;
    public int circleRadius = 28;
    public float spinSpeed = 0.75f;
    public boolean spinning;
    public float progress;
    public float targetProgress;
    public float angle;
    public long lastTime;
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public ProgressWheel(Context context) {
        super(context);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the wheel is spinning. */
    public boolean a() {
        return spinning;
    }

    /** Starts spinning. */
    public void h() {
        spinning = true;
        lastTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /** Stops spinning and shows no progress. */
    public void i() {
        spinning = false;
        progress = 0f;
        targetProgress = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(circleRadius, Math.min(cx, cy) - Math.max(barWidth, rimWidth) / 2f);
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);
        rimPaint.setColor(rimColor);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setColor(barColor);
        canvas.drawArc(bounds, 360, 360, false, rimPaint);
        long now = SystemClock.uptimeMillis();
        float seconds = (now - lastTime) / 1000f;
        lastTime = now;
        if (spinning) {
            angle = (angle + 360f * spinSpeed * seconds) % 360f;
            canvas.drawArc(bounds, angle - 90, 90, false, barPaint);
            postInvalidateOnAnimation();
        } else {
            if (progress != targetProgress) {
                // Grows or shrinks by spinSpeed of a turn per second until it reaches the target.
                float step = spinSpeed * seconds;
                progress = progress < targetProgress ? Math.min(targetProgress, progress + step) : Math.max(targetProgress, progress - step);
                postInvalidateOnAnimation();
            }
            canvas.drawArc(bounds, -90, progress * 360f, false, barPaint);
        }
    }

    public float getSpinSpeed() {
        return spinSpeed;
    }

    public void setSpinSpeed(float spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    public int getBarColor() {
        return barColor;
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        invalidate();
    }

    public int getRimWidth() {
        return rimWidth;
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        invalidate();
    }

    public int getRimColor() {
        return rimColor;
    }

    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
        invalidate();
    }

    public float getProgress() {
        return spinning ? -1 : targetProgress;
    }

    /**
     * A negative value starts spinning; otherwise the arc grows towards the value (capped at 1).
     */
    public void setProgress(float value) {
        if (value < 0) {
            h();
            return;
        }
        spinning = false;
        targetProgress = Math.min(1f, value);
        lastTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Like setProgress, but the arc jumps to the value at once.
     */
    public void setInstantProgress(float value) {
        if (value < 0) {
            h();
            return;
        }
        spinning = false;
        targetProgress = progress = Math.min(1f, value);
        invalidate();
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
        invalidate();
    }
}
