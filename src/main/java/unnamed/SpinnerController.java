/*
 * Keeps the desired look and behaviour of a ProgressWheel and copies them onto it. The constructor
 * takes its initial width, colour and radius from resources; attach stores the wheel and calls
 * applyState, which compares each field with the wheel's current value and calls a setter only
 * where they differ. The fields are public, so a caller who changes them must call applyState
 * again for the wheel to change.
 */
package unnamed;

import android.content.Context;

import com.developer.progressx.ProgressWheel;
import com.obdera.oruxmapsIGN.R;

public class SpinnerController {
    public int rimColor;
    public boolean instantProgress;
    public int barWidth;
    public int rimWidth;

    public boolean autoSpin = true;
    public float spinSpeed = 0.75f;
    public int circleRadius;
    public int barColor;
    public float progress;
    public ProgressWheel wheel;

    public SpinnerController(Context ctx) {
        // The bar is one pixel wider than the common_circle_width dimension.
        this.barWidth = ctx.getResources().getDimensionPixelSize(R.dimen.common_circle_width) + 1;
        this.barColor = ctx.getResources().getColor(R.color.success_stroke_color, ctx.getTheme());
        this.rimWidth = 0;
        this.rimColor = 0;
        this.instantProgress = false;
        // Starts at -1, so the first applyState pushes it unless the wheel already reports -1.
        this.progress = -1;
        this.circleRadius = ctx.getResources().getDimensionPixelOffset(R.dimen.progress_circle_radius);
    }

    public void attach(ProgressWheel wheel) {
        this.wheel = wheel;
        applyState();
    }

    public final void applyState() {
        // With no wheel attached this does nothing, so fields can be set before attach and are
        // applied when the wheel is attached.
        if (wheel != null) {
            if (!this.autoSpin && wheel.a()) {
                wheel.i();
            } else if (this.autoSpin && !wheel.a()) {
                wheel.h();
            }
            if (this.spinSpeed != wheel.getSpinSpeed()) {
                wheel.setSpinSpeed(this.spinSpeed);
            }
            if (this.barWidth != wheel.getBarWidth()) {
                wheel.setBarWidth(this.barWidth);
            }
            if (this.barColor != wheel.getBarColor()) {
                wheel.setBarColor(this.barColor);
            }
            if (this.rimWidth != wheel.getRimWidth()) {
                wheel.setRimWidth(this.rimWidth);
            }
            if (this.rimColor != wheel.getRimColor()) {
                wheel.setRimColor(this.rimColor);
            }
            if (this.progress != wheel.getProgress()) {
                // instantProgress chooses setInstantProgress instead of setProgress for the same
                // value.
                if (this.instantProgress) {
                    wheel.setInstantProgress(this.progress);
                } else {
                    wheel.setProgress(this.progress);
                }
            }
            if (this.circleRadius != wheel.getCircleRadius()) {
                wheel.setCircleRadius(this.circleRadius);
            }
        }
    }

}
