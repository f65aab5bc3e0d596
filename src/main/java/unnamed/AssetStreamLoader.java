package unnamed;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens assets as InputStreams. Method b closes what e opened, and a reports that type.
 */
public class AssetStreamLoader extends x01 {

    public AssetStreamLoader(AssetManager assetManager, String assetPath) {
        super(assetManager, assetPath);
    }

    @Override public InputStream e(AssetManager assets, String path) throws IOException {
        return assets.open(path);
    }

    /**
     * The cast is unchecked, so any object other than an InputStream throws ClassCastException.
     */
    @Override public void b(Object data) throws IOException {
        closeStream((InputStream) data);
    }

    public void closeStream(InputStream data) throws IOException {
        data.close();
    }

    @Override public Class a() {
        return InputStream.class;
    }
}
