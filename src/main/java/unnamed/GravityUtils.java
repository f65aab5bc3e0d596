/*
 * Static pass-throughs to android.view.Gravity for resolving relative gravity and for placing a
 * w-by-h box inside a container rectangle. The outer apply forwards to the nested class's apply,
 * which writes the placed box into outRect.
 */
package unnamed;

import android.graphics.Rect;
import android.view.Gravity;

public abstract class GravityUtils {

    /**
     * Turns the START and END bits into LEFT and RIGHT for the given layout direction.
     */
    public static int getAbsoluteGravity(int gravity, int directionLayout) {
        return Gravity.getAbsoluteGravity(gravity, directionLayout);
    }

    public static void apply(int gravity, int w, int h, Rect container, Rect outRect, int layoutDirection) {
        GravityApplier.apply(gravity,w,h,container,outRect,layoutDirection);
    }

    public abstract static class GravityApplier {
        public static void applyDisplay(int gravity, Rect display, Rect outRect, int layoutDirection) {
            Gravity.applyDisplay(gravity,display,outRect,layoutDirection);
        }

        /**
         * xAdjust and yAdjust add extra horizontal and vertical offsets to the placed box.
         */
        public static void applyWithAdjust(int gravity, int w, int h, Rect container, int xAdjust, int yAdjust, Rect outRect, int layoutDirection) {
            Gravity.apply(gravity,w,h,container,xAdjust,yAdjust,outRect,layoutDirection);
        }

        public static void apply(int gravity, int w, int h, Rect container, Rect outRect, int layoutDirection) {
            Gravity.apply(gravity, w, h, container, outRect, layoutDirection);
        }
    }

}
