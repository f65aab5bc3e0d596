/*
 * Adapts a bitmap ResourceEncoder to BitmapDrawable resources. Both the encode strategy and the
 * write are delegated to the wrapped encoder; encode first unwraps the drawable's Bitmap into a
 * BitmapResource tied to the given pool.
 */
package unnamed;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.ResourceEncoder;

import android.graphics.drawable.BitmapDrawable;

import java.io.File;

/**
 * Encodes BitmapDrawables by passing their underlying Bitmaps to the wrapped encoder.
 */
public class BitmapDrawableEncoder implements ResourceEncoder  {
    public final BitmapPool bitmapPool;
    public final ResourceEncoder encoder;

    public BitmapDrawableEncoder(BitmapPool bitmapPool, ResourceEncoder encoder) {
        this.bitmapPool = bitmapPool;
        this.encoder = encoder;
    }

    @Override
    public EncodeStrategy getEncodeStrategy(Options options) {
        return encoder.getEncodeStrategy(options);
    }

    @Override
    public boolean encode(Object data, File file, Options options) {
        return encodeDrawable((Resource) data, file, options);
    }

    public boolean encodeDrawable(Resource data, File file, Options options) {
        // The casts require a Resource whose content is a BitmapDrawable, and any other type fails
        // with ClassCastException; the wrapped encoder's result is returned unchanged.
        return encoder.encode(new BitmapResource(((BitmapDrawable) data.get()).getBitmap(), bitmapPool), file, options);
    }
}
