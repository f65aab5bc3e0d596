package unnamed;

import java.io.IOException;

/**
 * This is a byte sink that is also Closeable, and every write may throw IOException.
 */
public interface ByteOutput extends java.io.Closeable {
    void write(int value) throws IOException;

    void write(byte[] value, int offset, int length) throws IOException;

}
