package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Reads the big-endian fields of a map file block held in memory.
 */
public class MapReadBuffer {
    public final byte[] buffer;
    public int position;

    public MapReadBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public int readInt() {
        position += 4;
        return (buffer[position - 4] & 0xff) << 24 | (buffer[position - 3] & 0xff) << 16
                | (buffer[position - 2] & 0xff) << 8 | (buffer[position - 1] & 0xff);
    }

    /**
     * A UTF-8 string after its byte length, stored as a variable-length unsigned int (7 bits a
     * byte, low group first, high bit set while more bytes follow).
     */
    public String readString() {
        int length = 0;
        int shift = 0;
        byte b;
        do {
            b = buffer[position++];
            length |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        String s = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return s;
    }
}
