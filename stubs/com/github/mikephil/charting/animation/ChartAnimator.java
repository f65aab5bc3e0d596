// Small working replacement for MPAndroidChart v3 (not served): ChartAnimator, the phases of a chart's
// appearing animation; this stand-in draws charts whole, so both phases stay 1.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
