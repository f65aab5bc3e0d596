/*
 * Chooses the Glide view target for an ImageView from the requested resource class, rejecting
 * classes it cannot display.
 */
package unnamed;
import com.bumptech.glide.request.target.ViewTarget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageTargetFactory {

    public ViewTarget createTarget (ImageView view,
                                                      Class clazz) {
        // Only Bitmap itself matches here, while any Drawable subclass gets a DrawableImageViewTarget.
        // Other types throw.
        if (Bitmap.class.equals(clazz)) {
            return new ImageViewTarget(view);
        } else if (Drawable.class.isAssignableFrom(clazz)) {
            return new DrawableImageViewTarget(view);
        } else {
            // Neither Bitmap nor a Drawable type: the message points callers to transcoding into a
            // supported class.
            throw new IllegalArgumentException("Unhandled class: " + clazz
                    + ", try .as*(Class).transcode(ResourceTranscoder)");
        }
    }
}
