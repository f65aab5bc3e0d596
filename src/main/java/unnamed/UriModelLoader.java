/*
 * Resolves a media store Uri to the File on disk. Factory supplies the Context, canHandle accepts
 * only media store Uris, and load pairs an ObjectKey for the Uri with a MediaStoreFetcher. When
 * execute runs, the fetcher looks up the file path through the content resolver. The result is a
 * File, not the file's bytes.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;

import java.io.File;
import java.io.FileNotFoundException;

public final class UriModelLoader implements ModelLoader2 {

    public final Context context;

    public UriModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandle(Object model) {
        // Casts without a check, so a non-Uri model throws ClassCastException.
        return handlesUri((Uri) model);
    }

    @Override
    public LoadData load(Object model, int width, int height, Options options) {
        return buildUriLoadData((Uri) model, width, height, options);
    }

    public LoadData buildUriLoadData(
            Uri uri, int width, int height, Options options) {
        return new LoadData(new ObjectKey(uri), new MediaStoreFetcher(this.context, uri));
    }

    public boolean handlesUri(Uri model) {
        return MediaStoreUtil.isMediaStoreUri(model);
    }

    public static class MediaStoreFetcher implements RequestTask {
        public static final String[] PROJECTION = new String[]{"_data"};

        public final Context context;
        public final Uri uri;

        public MediaStoreFetcher(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public void execute(Priority priority, RequestCallback callback) {
            // The query runs synchronously inside execute and asks only for the "_data" column; a
            // null cursor leaves path null.
            Cursor cursor = this.context.getContentResolver().query(uri, PROJECTION, null, null, null);

            String path = null;
            if (cursor != null) {
                try {
                    // Only the first row is read; with no rows, path stays null.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow("_data");
                        path = cursor.getString(columnIndex);
                    }
                } finally {
                    // Closed in finally, so the cursor is released even when getColumnIndexOrThrow
                    // throws because the column is missing.
                    cursor.close();
                }
            }

            // A null or empty path, whether from a null cursor, no row or an empty value, is
            // reported as a FileNotFoundException.
            if (!TextUtils.isEmpty(path)) {
                callback.onSuccess(new File(path));
            } else {
                callback.onError(new FileNotFoundException("Failed to find file path for: " + uri));
            }
        }

        @Override
        public void cleanup() {
            // Do nothing.
        }

        @Override
        public void cancel() {
            // Do nothing.
        }

        @Override
        public Class<File> getResultType() {
            return File.class;
        }

        @Override
        public DataSource getType() {
            return DataSource.LOCAL;
        }
    }

    /**
     * The default factory for {@link UriModelLoader}s.
     */
    public static final class Factory implements ModelLoaderFactory {
        public final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader2 build(LoaderRegistry multiFactory) {
            // Each build call creates a new loader that shares the factory's Context.
            return new UriModelLoader(context);
        }
    }
}
