/*
 * Lets Glide load a cached track preview from a bare file name. handles accepts a name only when
 * it exists as a file in TileLayerProvider.CACHE_DIR. buildLoadData keys the load by that name,
 * and the fetcher reads the whole file into a ByteBuffer.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Loads a track preview by the track signature it is cached under (TileLayerProvider.CACHE_DIR);
 * other strings are left to Glide's own loaders.
 */
public class ServiceModelLoader implements ModelLoader<String, ByteBuffer> {

    @Override
    public LoadData<ByteBuffer> buildLoadData(@NonNull String signature, int width, int height, @NonNull Options options) {
        // The name itself is the cache key, so two loads of one name share Glide's cache entry.
        return new LoadData<>(new ObjectKey(signature), new CachedPreviewFetcher(new File(TileLayerProvider.CACHE_DIR, signature)));
    }

    @Override
    public boolean handles(@NonNull String signature) {
        // A name containing '/' is refused, and a missing file leaves the string to Glide's other
        // loaders.
        return !signature.isEmpty() && signature.indexOf('/') < 0 && new File(TileLayerProvider.CACHE_DIR, signature).isFile();
    }

    public static class CachedPreviewFetcher implements DataFetcher<ByteBuffer> {
        public final File file;

        public CachedPreviewFetcher(File file) {
            this.file = file;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super ByteBuffer> callback) {
            try {
                // The whole file is read at once, and a read error reaches Glide through
                // onLoadFailed instead of being thrown.
                callback.onDataReady(ByteBuffer.wrap(FileUtils.readFileBytes(file)));
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        /**
         * Nothing stays open after loadData, so cleanup and cancel have nothing to do.
         */
        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
