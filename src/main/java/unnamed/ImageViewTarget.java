/*
 * Shows a loaded resource in an ImageView: setResource casts it to Bitmap and hands it to
 * setBitmap, which sets it on the view held by the superclass.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageViewTarget extends AnimatableImageTarget {
    public ImageViewTarget(ImageView view) {
        super(view);
    }

    @Override
    public void setResource(Object resource) {
        setBitmap((Bitmap) resource);
    }

    public void setBitmap(Bitmap resource) {
        ((ImageView) view).setImageBitmap(resource);
    }
}
