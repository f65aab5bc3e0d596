package unnamed;

import android.net.Uri;

/**
 * Files handed to the app (shared, opened or picked) that are loaded as tracks.
 */
public class FileImporter {
    /**
     * Loads the files; names carries each file's MIME type or name, index-aligned with uris.
     */
    public interface Listener {
        void loadUrisAsync(Uri[] uris, String[] names, boolean share);
    }
}
