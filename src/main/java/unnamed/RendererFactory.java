/*
 * Glide loader factory that makes a new DefaultLoader from Track to ByteBuffer on each build call;
 * teardown does nothing.
 */
package unnamed;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.nio.ByteBuffer;

public class RendererFactory implements ModelLoaderFactory<Track, ByteBuffer> {
    @Override
    public ModelLoader<Track, ByteBuffer> build(MultiModelLoaderFactory registry) {
        return new DefaultLoader();
    }

    @Override
    public void teardown() {
    }
}
