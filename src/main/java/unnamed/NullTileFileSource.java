package unnamed;

import java.io.File;

/**
 * No-op fetcher: requests are dropped without calling the callback, and no file is ever available.
 */
public class NullTileFileSource implements FileFetcher2 {
    @Override // unnamed.FileFetcher2
    public void requestFile(DigestableKey key, FileFetcher2.FileCallback callback) {
    }

    @Override // unnamed.FileFetcher2
    public File getFile(DigestableKey key) {
        return null;
    }
}
