/*
 * Streams an asset file for Glide's AssetPathFetcher: the superclass opens the path through
 * loadResource and releases it through close. getDataClass reports InputStream as the type of data
 * it delivers.
 */
package unnamed;

import android.content.res.AssetManager;

import com.bumptech.glide.load.data.AssetPathFetcher;

import java.io.IOException;
import java.io.InputStream;

public class AssetStreamLoader extends AssetPathFetcher {

    public AssetStreamLoader(AssetManager assetManager, String assetPath) {
        super(assetManager, assetPath);
    }

    @Override public InputStream loadResource(AssetManager assets, String path) throws IOException {
        return assets.open(path);
    }

    /**
     * The data handed back here is the stream that loadResource returned, so the cast to
     * InputStream holds.
     */
    @Override public void close(Object data) throws IOException {
        closeStream((InputStream) data);
    }

    public void closeStream(InputStream data) throws IOException {
        data.close();
    }

    @Override public Class getDataClass() {
        return InputStream.class;
    }
}
