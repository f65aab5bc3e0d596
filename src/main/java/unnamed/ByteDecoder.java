/*
 * Reads unsigned or signed little-endian integers at an offset; for example, the bytes 0x34, 0x12
 * give 0x1234.
 */
package unnamed;

/**
 * Little-endian numbers in BLE payloads.
 */
public abstract class ByteDecoder {
    public static int readUint16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static int readInt16(byte[] data, int offset) {
        // The short cast sign-extends, so 0xFFFF gives -1.
        return (short) readUint16(data, offset);
    }

    public static int readUint24(byte[] data, int offset) {
        return readUint16(data, offset) | ((data[offset + 2] & 0xFF) << 16);
    }
}
