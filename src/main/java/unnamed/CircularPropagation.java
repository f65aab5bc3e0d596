/*
 * Transition propagation that delays each view's start in proportion to its distance from the
 * transition epicenter, or from the scene root's on-screen center when no epicenter is set. The
 * delay is the transition duration (300 ms if negative) divided by speed and scaled by distance
 * over the scene root's diagonal. Appearing views get a positive delay and disappearing ones a
 * negative delay.
 */
package unnamed;
import androidx.transition.VisibilityPropagation;
import androidx.transition.TransitionValues;

import android.graphics.Rect;
import android.view.ViewGroup;

import androidx.transition.Transition;

public class CircularPropagation extends VisibilityPropagation {
    public float speed = 3.0F;

    public CircularPropagation() {
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        float y = y2 - y1;
        return (float)Math.sqrt((double)(x * x + y * y));
    }

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition, TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null && endValues == null) {
            return 0L;
        } else {
            byte direction = -1;
            Object viewValues;
            // A start visibility other than 0 (VISIBLE) means the view appears, so its end
            // position is used with a positive sign.
            if (endValues != null && this.getViewVisibility(startValues) != 0) {
                viewValues = endValues;
                direction = 1;
            } else {
                viewValues = startValues;
            }

            int viewX = this.getViewX((TransitionValues)viewValues);
            int viewY = this.getViewY((TransitionValues)viewValues);
            Rect epicenter = transition.getEpicenter();
            int epicenterX;
            int epicenterY;
            if (epicenter != null) {
                epicenterX = epicenter.centerX();
                epicenterY = epicenter.centerY();
            } else {
                int[] loc = new int[2];
                sceneRoot.getLocationOnScreen(loc);
                // Screen-space center of the scene root, including its translation.
                epicenterX = Math.round((float)(loc[0] + sceneRoot.getWidth() / 2) + sceneRoot.getTranslationX());
                epicenterY = Math.round((float)(loc[1] + sceneRoot.getHeight() / 2) + sceneRoot.getTranslationY());
            }

            float distance = distance((float)viewX, (float)viewY, (float)epicenterX, (float)epicenterY);
            // The diagonal of the scene root normalizes the distance to a fraction.
            float maxDistance = distance(0.0F, 0.0F, (float)sceneRoot.getWidth(), (float)sceneRoot.getHeight());
            float distanceFraction = distance / maxDistance;
            long duration = transition.getDuration();
            long startDelay = duration < 0L ? 300L : duration;
            // For example, duration 300, speed 3, fraction 0.5 and direction 1 give 300 / 3 * 0.5
            // = 50 ms.
            return Math.round((float)(startDelay * (long)direction) / this.speed * distanceFraction);
        }
    }
}
