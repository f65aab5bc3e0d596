package unnamed;

import java.io.IOException;

/**
 * A readable source whose position can be moved: b moves the next read to the given byte offset.
 */
public interface Seekable {
    void b(long offset) throws IOException;
}
