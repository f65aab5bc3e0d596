/*
 * Static helpers that read and write the relative start and end margins of a layout by passing
 * straight through to ViewGroup.MarginLayoutParams. The outer methods forward to the nested class,
 * which also wraps the layout-direction and isMarginRelative calls; those extra wrappers can be
 * reached only through the nested class. Every call uses methods added in API 17, so callers must
 * be running on API 17 or later.
 */
package unnamed;

import android.view.ViewGroup;

public abstract class MarginLayoutCompat {

    /**
     * Each method is a one-line pass-through, so nothing is cached here and nothing is converted
     * between start/end and left/right.
     */
    public abstract static class MarginLayoutCompatApi17Impl {
        public static int getMarginEnd(ViewGroup.MarginLayoutParams lp) {
            return lp.getMarginEnd();
        }

        public static int getMarginStart(ViewGroup.MarginLayoutParams lp) {
            return lp.getMarginStart();
        }

        public static boolean isMarginRelative(ViewGroup.MarginLayoutParams lp) {
            return lp.isMarginRelative();
        }

        public static void setLayoutDirection(ViewGroup.MarginLayoutParams lp, int layoutDirection) {
            lp.setLayoutDirection(layoutDirection);
        }

        public static void setMarginEnd(ViewGroup.MarginLayoutParams lp, int end) {
            lp.setMarginEnd(end);
        }

        public static void setMarginStart(ViewGroup.MarginLayoutParams lp,
                                          int start) {
            lp.setMarginStart(start);
        }

        public static int getLayoutDirection(ViewGroup.MarginLayoutParams lp) {
            return lp.getLayoutDirection();
        }

        public static void resolveLayoutDirection(ViewGroup.MarginLayoutParams lp,
                                                  int layoutDirection) {
            lp.resolveLayoutDirection(layoutDirection);
        }
    }

    public static int getMarginEnd(ViewGroup.MarginLayoutParams lp) {
        return MarginLayoutCompatApi17Impl.getMarginEnd(lp);
    }

    public static int getMarginStart(ViewGroup.MarginLayoutParams lp) {
        return MarginLayoutCompatApi17Impl.getMarginStart(lp);
    }

    public static void setMarginEnd(ViewGroup.MarginLayoutParams lp, int end) {
        MarginLayoutCompatApi17Impl.setMarginEnd(lp, end);
    }

    public static void setMarginStart(ViewGroup.MarginLayoutParams lp, int start) {
        MarginLayoutCompatApi17Impl.setMarginStart(lp, start);
    }
}
