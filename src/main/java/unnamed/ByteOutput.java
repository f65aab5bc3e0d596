package unnamed;

import java.io.IOException;

/**
 * This is a byte sink that is also a ResourceHandle, and every write may throw IOException.
 */
public interface ByteOutput extends ResourceHandle {
    void write(int value) throws IOException;

    void write(byte[] value, int offset, int length) throws IOException;

}
