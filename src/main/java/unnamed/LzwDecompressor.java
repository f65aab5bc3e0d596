/*
 * Decodes LZW data by reading codes from the top bit of each byte down and rebuilding the string
 * table as it goes. The table starts with the 256 single bytes, and new codes begin at 258. CLEAR
 * resets the table and the width, while EOI or too few remaining bits ends the output.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Compression 5: TIFF LZW, codes of 9 to 12 bits, most significant bit first. */
public class LzwDecompressor implements Decompressor {
    public static final int CLEAR = 256, EOI = 257;

    @Override
    public byte[] decode(byte[] bytes, ByteOrder order) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 3);
        byte[][] table = new byte[4096][];
        for (int i = 0; i < 256; i++) table[i] = new byte[]{(byte) i};
        int next = 258, width = 9;
        long bitPos = 0, totalBits = bytes.length * 8L;
        byte[] previous = null;
        while (bitPos + width <= totalBits) {
            int code = 0;
            for (int k = 0; k < width; k++, bitPos++)
                code = (code << 1) | ((bytes[(int) (bitPos >> 3)] >> (7 - (bitPos & 7))) & 1);
            if (code == EOI) break;
            if (code == CLEAR) {
                next = 258;
                width = 9;
                previous = null;
                continue;
            }
            byte[] entry;
            if (code < next && table[code] != null) {
                entry = table[code];
            } else if (previous != null) {
                entry = Arrays.copyOf(previous, previous.length + 1);
                entry[previous.length] = previous[0];
            } else {
                // An undefined code with no previous string ends decoding, returning what was
                // written so far.
                break;
            }
            out.write(entry, 0, entry.length);
            // Stops adding once codes reach 4095. When next reaches 511, the check below widens
            // codes to 10 bits.
            if (previous != null && next < 4096) {
                byte[] added = Arrays.copyOf(previous, previous.length + 1);
                added[previous.length] = entry[0];
                table[next++] = added;
            }
            previous = entry;
            // The encoder widens one code early.
            if (next + 1 >= (1 << width) && width < 12) width++;
        }
        return out.toByteArray();
    }
}
