/*
 * Propagation for androidx transitions that sets each view's start delay from its distance to a
 * chosen scene edge plus its sideways offset from the epicenter. getStartDelay picks the view's
 * position, finds the scene bounds on screen and the epicenter, and asks distanceToEdge for a
 * pixel distance. It then divides that distance by the slide size and scales it by the transition
 * duration. gravity and distanceFactor are plain mutable fields that are read on every call.
 */
package unnamed;
import androidx.core.view.ViewCompat;
import androidx.transition.VisibilityPropagation;
import androidx.transition.TransitionValues;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;

public class GravityDelayTransition extends VisibilityPropagation {
    /**
     * The delay is divided by this value, so larger values shrink the stagger.
     */
    public float distanceFactor = 3f;
    public int gravity = Gravity.BOTTOM;

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition, TransitionValues startValues, TransitionValues endValues) {
        TransitionValues values = startValues;
        if (startValues == null && endValues == null) {
            return 0;
        }
        Rect epicenter = transition.getEpicenter();
        int direction;
        // A view that has end values and a nonzero start visibility is treated as appearing: its
        // end position is used and the delay is positive. Otherwise the start position is used and
        // the delay is negated.
        if (endValues != null && getViewVisibility(startValues) != 0) {
            values = endValues;
            direction = 1;
        } else {
            direction = -1;
        }
        int viewX = getViewX(values);
        int viewY = getViewY(values);
        int[] loc = new int[2];
        sceneRoot.getLocationOnScreen(loc);
        // Scene bounds add the root's translation to its on-screen location.
        int sceneLeft = loc[0] + Math.round(sceneRoot.getTranslationX());
        int sceneTop = loc[1] + Math.round(sceneRoot.getTranslationY());
        int sceneRight = sceneLeft + sceneRoot.getWidth();
        int sceneBottom = sceneTop + sceneRoot.getHeight();
        int epicenterX;
        int epicenterY;
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            epicenterX = (sceneLeft + sceneRight) / 2;
            epicenterY = (sceneTop + sceneBottom) / 2;
        }
        float distanceFraction = (float) distanceToEdge(sceneRoot, viewX, viewY, epicenterX, epicenterY, sceneLeft, sceneTop, sceneRight, sceneBottom) / getSlideSize(sceneRoot);
        long duration = transition.getDuration();
        // A negative duration falls back to 300. Example with BOTTOM gravity, scene top 0, height
        // 1000, view at (400, 600) and epicenter x 500: the distance is 100 + 600 = 700 and the
        // fraction is 0.7, so a disappearing view gets round(300 * -1 / 3 * 0.7) = -70.
        return Math.round((duration < 0 ? 300L : duration) * direction / distanceFactor * distanceFraction);
    }

    public final int distanceToEdge(View sceneRoot, int viewX, int viewY, int epicenterX, int epicenterY, int sceneLeft, int sceneTop, int sceneRight, int sceneBottom) {
        int gravity2 = this.gravity;
        // START and END become LEFT or RIGHT by layout direction, where 1 is right-to-left in
        // ViewCompat.
        if (gravity2 == Gravity.START) {
            if (ViewCompat.getLayoutDirection(sceneRoot) == 1) {
                gravity2 = Gravity.RIGHT;
            } else gravity2 = Gravity.LEFT;
        } else if (gravity2 == Gravity.END) {
            if (ViewCompat.getLayoutDirection(sceneRoot) == 1) {
                gravity2 = Gravity.LEFT;
            } else gravity2 = Gravity.RIGHT;
        }
        // Each case adds the offset from the epicenter across the slide axis to the distance from
        // the edge opposite the gravity. For example, LEFT measures from the right edge, so views
        // nearer the right get larger values. Any gravity other than these four gives 0 and so no
        // delay.
        switch (gravity2) {
            case Gravity.LEFT:
                return Math.abs(epicenterY - viewY) + (sceneRight - viewX);
            case Gravity.RIGHT:
                return Math.abs(epicenterY - viewY) + (viewX - sceneLeft);
            case Gravity.TOP:
                return Math.abs(epicenterX - viewX) + (sceneBottom - viewY);
            case Gravity.BOTTOM:
                return Math.abs(epicenterX - viewX) + (viewY - sceneTop);
            default:
                return 0;
        }
    }

    public final int getSlideSize(ViewGroup sceneRoot) {
        // Horizontal gravities divide by the root's width and all others by its height. START and
        // END are checked here by value, without the layout-direction step used in distanceToEdge.
        if (gravity == Gravity.LEFT || gravity == Gravity.RIGHT
                || gravity == Gravity.START || gravity == Gravity.END) {
            return sceneRoot.getWidth();
        }
        return sceneRoot.getHeight();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
}
