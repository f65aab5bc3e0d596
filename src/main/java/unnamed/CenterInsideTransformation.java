/*
 * Glide bitmap transformation that fits a bitmap within the requested size through
 * TransformationUtils.centerInside. Its cache key comes from updateDigest writing fixed ID bytes,
 * and equals/hashCode ignore state, so every instance counts as the same transformation.
 */
package unnamed;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class CenterInsideTransformation extends BitmapTransformation {
    public static final byte[] ID_BYTES = "com.bumptech.glide.load.resource.bitmap.CenterInside".getBytes(DigestableKey.UTF8);

    public CenterInsideTransformation() {
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    public Bitmap transformBitmap(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.centerInside(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CenterInsideTransformation;
    }

    @Override
    public int hashCode() {
        // The hash is a fixed constant because equals treats all instances as equal, so they must
        // share one hash.
        return -670243078;
    }
}
