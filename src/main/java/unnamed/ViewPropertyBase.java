package unnamed;

import android.view.View;

/**
 * Reads and writes a view's alpha for a fade (ViewAlphaCompat): prepare before it, restore after it.
 */
public abstract class ViewPropertyBase {
    public abstract void prepare(View view);

    public abstract float getAlpha(View view);

    public abstract void restore(View view);

    public abstract void setAlpha(View view, float alpha);
}
