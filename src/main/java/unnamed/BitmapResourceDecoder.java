/*
 * Passes an already decoded Bitmap through the image library's ResourceDecoder contract. handles
 * accepts every source, and decode wraps that same bitmap in a BitmapResource without scaling it,
 * ignoring the requested width, height and options. The resource's recycle does nothing, and its
 * size is the bitmap's byte count.
 */
package unnamed;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

import android.graphics.Bitmap;

public final class BitmapResourceDecoder implements ResourceDecoder<Bitmap, Bitmap> {

    @Override
    public boolean handles(Bitmap source, Options options) {
        return isSupported(source, options);
    }

    @Override
    public Resource<Bitmap> decode(Bitmap source, int width, int height, Options options) {
        return wrapBitmap(source, width, height, options);
    }

    public Resource<Bitmap> wrapBitmap(Bitmap bitmap, int width, int height, Options options) {
        // Width, height and options play no part here, so the caller gets back the very bitmap
        // instance it passed in.
        return new BitmapResource(bitmap);
    }

    public boolean isSupported(Bitmap source, Options options) {
        return true; // anything goes
    }

    // wraps a bitmap it does not own
    public static final class BitmapResource implements Resource<Bitmap> {

        public final Bitmap bitmap;

        public BitmapResource(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void recycle() {// nothing to recycle
        }

        @Override
        public Bitmap get() {
            return bitmap;
        }

        @Override
        public Class<Bitmap> getResourceClass() {
            return Bitmap.class;
        }

        @Override
        public int getSize() {
            // The library helper computes the byte count, so a cache charges the bitmap's full
            // pixel memory to this resource.
            return Util.getBitmapByteSize(bitmap);
        }
    }
}
