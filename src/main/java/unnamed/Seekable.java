package unnamed;

import java.io.IOException;

/**
 * A readable source whose position can be moved: seek moves the next read to the given byte offset.
 */
public interface Seekable {
    void seek(long offset) throws IOException;
}
