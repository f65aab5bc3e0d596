/*
 * Glide decoder that accepts any ImageSource and wraps its bitmap in a BitmapResource backed by
 * the given pool. The requested width, height and options are ignored.
 */
package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public final class ModelLoaderAdapter implements ResourceDecoder {

    public final BitmapPool resourceFactory;

    public ModelLoaderAdapter (BitmapPool dataLoader) {
        resourceFactory = dataLoader;
    }

    @Override
    public boolean handles(Object model, Options options) {
        // Because of the cast, a model that is not an ImageSource throws ClassCastException
        // instead of being declined.
        return canHandle((ImageSource) model, options);
    }

    @Override
    public Resource decode(Object model, int width, int height,
            Options options) {
        return loadData((ImageSource) model, width, height, options);
    }

    public Resource loadData(ImageSource model, int width, int height, Options options) {
        return BitmapResource.obtain(model.getBitmap(), resourceFactory);
    }

    public boolean canHandle(ImageSource model, Options options) {
        return true;
    }
}
