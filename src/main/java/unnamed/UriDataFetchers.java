/*
 * Wraps Glide's MediaStore thumbnail fetcher for an image Uri as a RequestTask that yields an
 * InputStream. create builds the ThumbFetcher, and ThumbTask passes execute, cancel, cleanup and
 * the type queries straight to it, turning Glide's data callback into the task callback's success
 * or error.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;

import java.io.InputStream;

/**
 * The fetcher of a MediaStore image's thumbnail stream, as a RequestTask over Glide's ThumbFetcher.
 */
public final class UriDataFetchers {
    private UriDataFetchers() {
    }

    public static RequestTask create(Context context, Uri uri) {
        return new ThumbTask(ThumbFetcher.buildImageFetcher(context, uri));
    }

    public static final class ThumbTask implements RequestTask<InputStream> {
        public final DataFetcher<InputStream> fetcher;

        public ThumbTask(DataFetcher<InputStream> fetcher) {
            this.fetcher = fetcher;
        }

        @Override
        public void execute(Priority priority, final RequestCallback<InputStream> listener) {
            // The task's priority is mapped by constant name, so each name it can take must also
            // be a Glide Priority constant; otherwise valueOf throws IllegalArgumentException
            // before any load starts.
            fetcher.loadData(com.bumptech.glide.Priority.valueOf(priority.name()), new DataFetcher.DataCallback<InputStream>() {
                @Override
                public void onDataReady(InputStream data) {
                    listener.onSuccess(data);
                }

                @Override
                public void onLoadFailed(Exception e) {
                    listener.onError(e);
                }
            });
        }

        @Override
        public void cancel() {
            fetcher.cancel();
        }

        @Override
        public void cleanup() {
            fetcher.cleanup();
        }

        @Override
        public DataSource getType() {
            return fetcher.getDataSource();
        }

        @Override
        public Class<InputStream> getResultType() {
            return fetcher.getDataClass();
        }
    }
}
