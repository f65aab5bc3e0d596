/*
 * Base for Glide bitmap transformations: decorate checks the requested size, resolves the
 * original-size marker against the source bitmap, passes the pool and source to the subclass's
 * transformBitmap, and wraps the result in a new resource only when a different bitmap comes back.
 */
package unnamed;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.engine.Resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

public abstract class BitmapTransformation implements TileDecorator {

    public abstract Bitmap transformBitmap(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);

    @Override
    public final Resource decorate(Context context, Resource resource, int outWidth, int outHeight) {
        if (!Util.isValidDimensions(outWidth, outHeight)) {
            throw new IllegalArgumentException(
                    "Cannot apply transformation on width: " + outWidth + " or height: " + outHeight
                            + " less than or equal to zero and not Target.SIZE_ORIGINAL");
        }
        BitmapPool pool = Glide.get(context).getBitmapPool();
        Bitmap toTransform = (Bitmap) resource.get();
        // Integer.MIN_VALUE, which the error message calls Target.SIZE_ORIGINAL, means the source
        // bitmap's own width or height is kept.
        int targetWidth = outWidth == Integer.MIN_VALUE ? toTransform.getWidth() : outWidth;
        int targetHeight = outHeight == Integer.MIN_VALUE ? toTransform.getHeight() : outHeight;

        Bitmap transformed = transformBitmap(pool, toTransform, targetWidth, targetHeight);
        final Resource result;
        // If the subclass returns the same bitmap, the incoming resource is reused unchanged; a
        // new bitmap gets its own resource tied to the pool.
        if (toTransform.equals(transformed)) {
            result = resource;
        } else {
            result = BitmapResource.obtain(transformed, pool);
        }
        return result;
    }

}
