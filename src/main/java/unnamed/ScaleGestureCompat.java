/*
 * Routes quick-scale enable and query calls for a ScaleGestureDetector through the nested
 * QuickScaleApi, which calls the detector's own methods.
 */
package unnamed;

import android.view.ScaleGestureDetector;

public abstract class ScaleGestureCompat {
    public static void setQuickScale(ScaleGestureDetector detector, boolean enable) {
        QuickScaleApi.setQuickScaleEnabled(detector, enable);
    }

    public abstract static class QuickScaleApi {
        public static boolean isQuickScaleEnabled(ScaleGestureDetector detector) {
            return detector.isQuickScaleEnabled();
        }

        public static void setQuickScaleEnabled(ScaleGestureDetector detector, boolean enabled) {
            detector.setQuickScaleEnabled(enabled);
        }
    }
}
