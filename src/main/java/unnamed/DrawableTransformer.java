package unnamed;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public final class DrawableTransformer implements Operator {
    public final BitmapPool bitmapPool;
    public final Operator bitmapTransform;
    public final Operator drawableTransform;

    public DrawableTransformer(BitmapPool bitmapPool, Operator bitmapTransform, Operator drawableTransform) {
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
        } else if (drawable instanceof Animatable) {
            return this.drawableTransform.apply(unwrap(resource), options);
        } else {
            return null;
        }
    }
}
