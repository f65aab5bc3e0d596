package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageTargetFactory {

    public ImageTarget createTarget (ImageView view,
                                                      Class clazz) {
        // Only Bitmap itself matches here, while any Drawable subclass gets a DrawableTarget.
        // Other types throw.
        if (Bitmap.class.equals(clazz)) {
            return new BitmapTarget(view);
        } else if (Drawable.class.isAssignableFrom(clazz)) {
            return new DrawableTarget(view);
        } else {
            throw new IllegalArgumentException("Unhandled class: " + clazz
                    + ", try .as*(Class).transcode(ResourceTranscoder)");
        }
    }
}
