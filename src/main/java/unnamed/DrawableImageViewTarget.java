/*
 * Image target that shows a loaded resource by casting it to Drawable and setting it on the
 * wrapped ImageView.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class DrawableImageViewTarget extends AnimatableImageTarget {
    public DrawableImageViewTarget(ImageView view) {
        super(view);
    }

    @Override
    public void setResource(Object resource) {
        // A resource that is not a Drawable throws ClassCastException here.
        setDrawable2((Drawable) resource);
    }

    public void setDrawable2(Drawable drawable) {
        ((ImageView) view).setImageDrawable(drawable);
    }
}
