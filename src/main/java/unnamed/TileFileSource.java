package unnamed;

import java.io.File;

/**
 * Fetches the file of a key: requestFile asks for it and tells the callback, getFile returns it when
 * it is already there (NullTileFileSource never has one).
 */
public interface TileFileSource {
    void requestFile(DigestableKey key, FileCallback callback);

    File getFile(DigestableKey key);

    /** Told about a requested file; no caller uses a member of its own. */
    interface FileCallback {
    }
}
