/*
 * Base for loading a local Uri through a ContentResolver. Subclasses open and close the resource;
 * execute keeps the opened object in data and hands it to the callback, cleanup closes it, and the
 * source is reported as DataSource.LOCAL.
 */
package unnamed;
import com.bumptech.glide.load.DataSource;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LocalUriFetcher implements RequestTask {
    public Object data;
    public final ContentResolver contentResolver;
    public final Uri uri;

    public LocalUriFetcher(ContentResolver contentResolver, Uri uri) {
        this.contentResolver = contentResolver;
        this.uri = uri;
    }

    @Override
    public final void execute(Priority priority, RequestTask.RequestCallback callback) {
        try {
            // Only FileNotFoundException becomes onError, logged at debug level 3 when that tag
            // allows it; unchecked exceptions leave execute.
            callback.onSuccess(this.data = this.openResource(this.uri, this.contentResolver));
        } catch (FileNotFoundException e) {
            if (Log.isLoggable("LocalUriFetcher", 3)) {
                Log.d("LocalUriFetcher", "Failed to open Uri", e);
            }

            callback.onError(e);
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void cleanup() {
        // Nothing was opened while data is null; a failed close is ignored.
        if (this.data != null) {
            try {
                this.closeResource(this.data);
            } catch (IOException ignored) {
            }

        }
    }

    @Override
    public DataSource getType() {
        return DataSource.LOCAL;
    }

    public abstract void closeResource(Object data) throws IOException;

    public abstract Object openResource(Uri uri, ContentResolver contentResolver) throws FileNotFoundException;
}
