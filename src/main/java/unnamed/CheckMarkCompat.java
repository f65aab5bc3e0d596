/*
 * Static helpers for the check mark of a CheckedTextView. Each public method forwards to a nested
 * holder class, and the holder calls the matching method on the view. Reading the drawable goes
 * through one holder; setting the tint list or tint mode goes through the other.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.CheckedTextView;

public abstract class CheckMarkCompat {
    public static Drawable getCheckMarkDrawable(CheckedTextView view) {
        return CheckMarkCompat.CheckMarkDrawableAccess.getCheckMarkDrawable(view);
    }

    public static void setCheckMarkTintList(CheckedTextView view, ColorStateList list) {
        CheckMarkTintAccess.setCheckMarkTintList(view, list);
    }

    public static void setCheckMarkTintMode(CheckedTextView view, PorterDuff.Mode mode) {
        CheckMarkTintAccess.setCheckMarkTintMode(view, mode);
    }

    public abstract static class CheckMarkDrawableAccess {
        public static Drawable getCheckMarkDrawable(CheckedTextView view) {
            return view.getCheckMarkDrawable();
        }
    }

    public abstract static class CheckMarkTintAccess {
        public static void setCheckMarkTintList(CheckedTextView view, ColorStateList list) {
            view.setCheckMarkTintList(list);
        }

        public static void setCheckMarkTintMode(CheckedTextView view, PorterDuff.Mode mode) {
            view.setCheckMarkTintMode(mode);
        }
    }
}
