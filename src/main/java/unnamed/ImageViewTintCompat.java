/*
 * Static tint accessors for ImageView that forward to the nested ImageViewTintImpl. That class
 * calls the view's own image-tint getters and setters directly. Callers use the outer class, while
 * the nested class holds the platform calls.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.ImageView;

public abstract class ImageViewTintCompat {
    public static ColorStateList getTintList(ImageView imageView) {
        return ImageViewTintImpl.getTintList(imageView);
    }

    public static PorterDuff.Mode getTintMode(ImageView imageView) {
        return ImageViewTintImpl.getTintMode(imageView);
    }

    public static void setTintList(ImageView imageView, ColorStateList tintList) {
        ImageViewTintImpl.setTintList(imageView, tintList);
    }

    public static void setTintMode(ImageView imageView, PorterDuff.Mode tintMode) {
        ImageViewTintImpl.setTintMode(imageView, tintMode);
    }

    /**
     * Each method reads or writes the ImageView's image tint list or mode and does nothing else.
     */
    public abstract static class ImageViewTintImpl {

        public static ColorStateList getTintList(ImageView imageView) {
            return imageView.getImageTintList();
        }

        public static PorterDuff.Mode getTintMode(ImageView imageView) {
            return imageView.getImageTintMode();
        }

        public static void setTintList(ImageView imageView, ColorStateList tintList) {
            imageView.setImageTintList(tintList);

        }

        public static void setTintMode(ImageView imageView, PorterDuff.Mode tintMode) {
            imageView.setImageTintMode(tintMode);
        }
    }
}
