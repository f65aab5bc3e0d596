package unnamed;

import java.io.IOException;

/**
 * This is a seekable byte sink and source that is also Closeable; every read, write and seek may throw
 * IOException.
 */
public interface ByteOutput extends java.io.Closeable {
    void write(int value) throws IOException;

    void write(byte[] value, int offset, int length) throws IOException;

    /** Moves the read/write position to the given byte offset. */
    void seek(long position) throws IOException;

    /** The current length in bytes. */
    long length();

    int read() throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    boolean isClosed();

}
