/*
 * Paints an ActionBarContainer's background from drawables held on the container itself, choosing
 * among them by the container's h flag. draw and getOutline make the same choice, so the outline
 * matches what was painted. Alpha and color filter calls are ignored, and opacity is reported as
 * unknown.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionBarContainer;

public class ActionBarBackgroundDrawable extends Drawable {
    public final ActionBarContainer mContainer;

    public ActionBarBackgroundDrawable(ActionBarContainer container) {
        mContainer = container;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // With h set, only g is drawn. Otherwise e is drawn first and f goes on top of it, but f
        // is drawn only when i is also set.
        if (mContainer.h) {
            if (mContainer.g != null) {
                mContainer.g.draw(canvas);
            }
        } else {
            if (mContainer.e != null) {
                mContainer.e.draw(canvas);
            }
            if (mContainer.f != null && mContainer.i) {
                mContainer.f.draw(canvas);
            }
        }
    }

    @Override
    public void getOutline(@NonNull Outline outline) {
        // Only g or e ever contributes an outline; f never does. If the chosen drawable is null,
        // the outline is left untouched.
        if (mContainer.h) {
            if (mContainer.g != null) {
                OutlineCompat.applyOutline(mContainer.g, outline);
            }
        } else {
            if (mContainer.e != null) {
                OutlineCompat.applyOutline(mContainer.e, outline);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Static helper that fills the given outline by asking the drawable for its own outline.
     */
    public abstract static class OutlineCompat {
        public static void applyOutline(Drawable drawable, @NonNull Outline outline) {
            drawable.getOutline(outline);
        }
    }
}
