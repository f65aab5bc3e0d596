package unnamed;

import android.view.View;

/**
 * Compatibility "property" to allow animating the
 * transition alpha, falling back to the plain alpha where it is unavailable.
 */
public abstract class ViewAlphaCompat extends ViewPropertyBase {

    /**
     * Static and shared by every view. After one NoSuchMethodError it stays false, and transition
     * alpha is never tried again.
     */
    public static boolean useTransitionAlpha = true;

    @Override
    public void prepare(View view) {
    }

    @Override
    public float getAlpha(View view) {
        if (useTransitionAlpha) {
            try {
                // Reads and writes must use the same property, or a fade would read a different
                // alpha than it set.
                return view.getTransitionAlpha();
            } catch (NoSuchMethodError e) {
                // transition alpha missing: use the plain alpha from now on
                useTransitionAlpha = false;
            }
        }
        return view.getAlpha();
    }

    @Override
    public void restore(View view)
    {

    }


    @Override
    public void setAlpha(View view, float alpha) {
        if (useTransitionAlpha) {
            try {
                view.setTransitionAlpha(alpha);
                return;
            } catch (NoSuchMethodError e) {
                // transition alpha missing: use the plain alpha from now on
                useTransitionAlpha = false;
            }
        }
        view.setAlpha(alpha);
    }
}
