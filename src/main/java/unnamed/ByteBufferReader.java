package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads 32-bit integers from the start of a {@link java.nio.ByteBuffer ByteBuffer}.
 */
public abstract class ByteBufferReader {

    /**
     * Read the given big endian bytes and return the corresponding integer.
     *
     * @param bb the bytebuffer containing the value
     */
    public static int readBigEndianInt(ByteBuffer bb) {
        if (bb == null) {
            throw new RuntimeException("Cannot deserialize null byte buffer.");
        }
        // This checks the length of the backing array, not remaining(). The buffer must be
        // array-backed.
        if (bb.array().length < 4) {
            throw new RuntimeException("Cannot deserialize. Byte buffer must have at least 4 bytes.");
        }
        // The byte order and position of the caller's buffer are changed, and position ends at 4.
        // Bytes 00 00 01 02 read as 258.
        bb.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) bb).position(0);
        return bb.getInt();
    }

    /**
     * Read the given little endian bytes and return the corresponding integer.
     *
     * @param bb the bytebuffer containing the value
     */
    public static int readLittleEndianInt(ByteBuffer bb) {
        if (bb == null) {
            throw new RuntimeException("Cannot deserialize null byte buffer.");
        }
        if (bb.array().length < 4) {
            throw new RuntimeException("Cannot deserialize. Byte buffer must have at least 4 bytes.");
        }
        // Bytes 00 00 01 02 read little endian give 0x02010000, which is 33619968.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(0);
        return bb.getInt();
    }
}
