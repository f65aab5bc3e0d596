/*
 * Turns a File model into a ByteBuffer for a Glide-style pipeline. The factory builds the loader,
 * and load pairs an ObjectKey for the file with a ByteBufferFetcher. The fetcher reads the file
 * only when execute is called and reports the result through the callback.
 */
package unnamed;

import android.util.Log;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileByteBufferLoader implements ModelLoader2 {

    @Override
    public boolean canHandle(Object model) {
        // The model is cast without a check, so a non-File model throws ClassCastException here;
        // any File is accepted, because handlesFile returns true.
        return handlesFile((File) model);
    }

    @Override
    public ModelLoader2.LoadData load(Object model, int width, int height, Options options) {
        return buildFileLoadData((File) model, width, height, options);
    }

    public ModelLoader2.LoadData buildFileLoadData(
            File model, int width, int height, Options options) {
        return new ModelLoader2.LoadData(new ObjectKey(model), new ByteBufferFetcher(model));
    }

    public boolean handlesFile(File model) {
        return true;
    }

    /**
     * Factory for converting files to byte buffers.
     */
    public static class FileByteBufferFactory implements ModelLoaderFactory {

        @Override
        public ModelLoader2 build(LoaderRegistry multiFactory) {
            return new FileByteBufferLoader();
        }
    }

    public static final class ByteBufferFetcher implements RequestTask {
        public final File file;

        public ByteBufferFetcher(File file) {
            this.file = file;
        }

        @Override
        public void execute(Priority priority, RequestCallback callback) {
            try {
                // Runs synchronously on the calling thread and yields one buffer for the whole
                // file, which is passed to onSuccess.
                ByteBuffer result = ByteBufferUtil.fromFile(file);
                callback.onSuccess(result);
            } catch (IOException e) {
                // Logging depends on the tag's DEBUG level, but the exception reaches onError
                // either way.
                if (Log.isLoggable("ByteBufferFileLoader", Log.DEBUG)) {
                    Log.d("ByteBufferFileLoader", "Failed to obtain ByteBuffer for file", e);
                }

                callback.onError(e);
            }
        }

        /**
         * Nothing is held open or running after execute returns, so there is nothing to release or
         * stop.
         */
        @Override
        public void cleanup() {
            // Do nothing.
        }

        @Override
        public void cancel() {
            // Do nothing.
        }

        @Override
        public Class<ByteBuffer> getResultType() {
            return ByteBuffer.class;
        }

        @Override
        public DataSource getType() {
            return DataSource.LOCAL;
        }
    }
}
