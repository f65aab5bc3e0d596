/*
 * Static helpers that build integers from consecutive bytes, most significant byte first. Each
 * reads 2, 4, 5 or 8 bytes starting at index and throws ArrayIndexOutOfBoundsException when the
 * array is too short.
 */
package unnamed;

public abstract class BigEndianReader {
    /**
     * Masking with 0xffL widens each byte to long before shifting, so the result is never
     * negative: bytes {1,0,0,0,0} give 2^32 = 4294967296.
     */
    public static long readUint40(byte[] data, int index) {
        return ((data[index] & 0xffL) << 32) | ((data[index + 1] & 0xffL) << 24) | ((data[index + 2] & 0xffL) << 16) | ((data[index + 3] & 0xffL) << 8) | (data[index + 4] & 0xffL);
    }

    public static int readInt32(byte[] data, int index) {
        // The first byte is not masked, so its top bit becomes the sign of the result:
        // {0xFF,0xFF,0xFF,0xFE} yields -2.
        return (data[index] << 24) | ((data[index + 1] & 255) << 16) | ((data[index + 2] & 255) << 8) | (data[index + 3] & 255);
    }

    public static long readInt64(byte[] data, int index) {
        return ((data[index] & 0xffL) << 56) | ((data[index + 1] & 0xffL) << 48) | ((data[index + 2] & 0xffL) << 40) | ((data[index + 3] & 0xffL) << 32) | ((data[index + 4] & 0xffL) << 24) | ((data[index + 5] & 0xffL) << 16) | ((data[index + 6] & 0xffL) << 8) | (data[index + 7] & 0xffL);
    }

    /**
     * The result ranges from 0 to 65535; {0x01,0x02} gives 258.
     */
    public static int readUint16(byte[] data, int index) {
        return ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
    }
}
