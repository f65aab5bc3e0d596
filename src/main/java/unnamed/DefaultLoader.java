/*
 * Plugs tracks into Glide: buildLoadData keys each load by the Track object and hands Glide a
 * TrackImageFetcher, whose loadData asks TileLayerProvider for the preview bytes and passes them
 * on wrapped in a ByteBuffer.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.nio.ByteBuffer;

/**
 * Loads the preview image of a track: the PNG bytes TileLayerProvider keeps for it, rendered
 * over map tiles when none is cached.
 */
public class DefaultLoader implements ModelLoader<Track, ByteBuffer> {

    @Override
    public LoadData<ByteBuffer> buildLoadData(@NonNull Track track, int width, int height, @NonNull Options options) {
        // The cache key relies on Track's equals and hashCode, so equal tracks share one cached
        // image.
        return new LoadData<>(new ObjectKey(track), new TrackImageFetcher(track));
    }

    @Override
    public boolean handles(@NonNull Track track) {
        return true;
    }

    public static class TrackImageFetcher implements DataFetcher<ByteBuffer> {
        public final Track track;

        public TrackImageFetcher(Track track) {
            this.track = track;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super ByteBuffer> callback) {
            byte[] bytes = TileLayerProvider.getInstance().fetchBytes(track, false, false, false);
            // Null and zero-length results both count as no preview and are reported as a failed
            // load.
            if (bytes == null || bytes.length == 0) {
                callback.onLoadFailed(new IllegalStateException("no preview for the track"));
            } else {
                callback.onDataReady(ByteBuffer.wrap(bytes));
            }
        }

        /**
         * The bytes come back whole from one synchronous call, so there is nothing to free here or
         * to stop in cancel.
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
