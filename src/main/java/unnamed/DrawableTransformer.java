package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class DrawableTransformer implements Operator {
    public final BitmapPool2 bitmapPool;
    public final Operator bitmapTransform;
    public final Operator drawableTransform;

    public DrawableTransformer(BitmapPool2 bitmapPool, Operator bitmapTransform, Operator drawableTransform) {
        this.bitmapPool = bitmapPool;
        this.bitmapTransform = bitmapTransform;
        this.drawableTransform = drawableTransform;
    }

    /**
     * Returns the same resource.
     */
    public static Resource unwrap(Resource resource) {
        return resource;
    }

    @Override
    public Resource apply(Resource resource, Options options) {
        Drawable drawable = (Drawable) resource.get();
        if (drawable instanceof BitmapDrawable) {
            return this.bitmapTransform.apply(BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), this.bitmapPool), options);
        } else if (drawable instanceof AnimatedDrawable) {
            return this.drawableTransform.apply(unwrap(resource), options);
        } else {
            return null;
        }
    }
}
