/*
 * Tile file source that never supplies anything: requestFile ignores its callback and getFile
 * returns null.
 */
package unnamed;

import java.io.File;

public class NullTileFileSource implements TileFileSource {
    @Override // unnamed.TileFileSource
    public void requestFile(DigestableKey key, TileFileSource.FileCallback callback) {
    }

    @Override // unnamed.TileFileSource
    public File getFile(DigestableKey key) {
        return null;
    }
}
