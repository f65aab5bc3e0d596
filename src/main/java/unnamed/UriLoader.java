/*
 * Loader for media store image URIs. canHandle and load cast the model to Uri and delegate to
 * handles and buildLoadData. buildLoadData returns fetch data keyed by that Uri only for
 * thumbnail-sized requests. The nested Factory creates a new loader from its stored Context on
 * each build call.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;

public class UriLoader implements ModelLoader2 {
        public final Context context;

        public UriLoader(final Context context) {
                // Keeps the application context rather than the given one, so the loader does not
                // hold a shorter-lived context alive.
                this.context = context.getApplicationContext();
        }

        @Override
        public boolean canHandle(Object o) {
                // A model that is not a Uri throws ClassCastException here and in load.
                return this.handles((Uri) o);
        }

        @Override
        public ModelLoader2.LoadData load(Object o, int width, int height, Options options) {
                return this.buildLoadData((Uri) o, width, height, options);
        }

        public ModelLoader2.LoadData buildLoadData(final Uri uri, final int n, final int n2, final Options options) {
                // Width and height that are not a thumbnail size get null, so this loader offers
                // nothing for that request.
                if (MediaStoreUtil.isThumbnailSize(n, n2)) {
                        // ObjectKey wraps the Uri, so requests for equal URIs share one key.
                        return new ModelLoader2.LoadData(new ObjectKey(uri), UriDataFetchers.create(this.context, uri));
                }
                return null;
        }

        public boolean handles(final Uri uri) {
                return MediaStoreUtil.isMediaStoreImageUri(uri);
        }

        public static class Factory implements ModelLoaderFactory {
                public final Context context;

                public Factory(final Context context) {
                        this.context = context;
                }

                @Override
                public ModelLoader2 build(final LoaderRegistry registry) {
                        return new UriLoader(this.context);
                }
        }
}
