/*
 * Supplies Glide with a loader factory for String models that produce ByteBuffer data; each build
 * returns a new ServiceModelLoader and ignores the multi-factory, and teardown has nothing to
 * release.
 */
package unnamed;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.nio.ByteBuffer;

public class ServiceFactory implements ModelLoaderFactory<String, ByteBuffer> {
    @Override
    public ModelLoader<String, ByteBuffer> build(MultiModelLoaderFactory settings) {
        return new ServiceModelLoader();
    }

    @Override
    public void teardown() {
    }
}
