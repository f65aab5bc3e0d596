/*
 * Expands PackBits run-length data, where each signed count byte starts either a literal run or
 * one repeated byte.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;

/** Compression 32773: PackBits run-length encoding. */
public class PackBitsDecompressor implements Decompressor {
    @Override
    public byte[] decode(byte[] bytes, ByteOrder order) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 2);
        int i = 0;
        while (i < bytes.length) {
            int n = bytes[i++];
            if (n >= 0) {
                int len = Math.min(n + 1, bytes.length - i);
                out.write(bytes, i, len);
                i += len;
            } else if (n != -128 && i < bytes.length) {
                byte b = bytes[i++];
                // A count n from -1 to -127 writes the next byte 1 - n times, so -3 gives four
                // copies; -128 reads nothing more.
                for (int k = 0; k < 1 - n; k++) out.write(b);
            }
        }
        return out.toByteArray();
    }
}
