/*
 * Decompressor that inflates a zlib deflate stream into a byte array, with the output growing as
 * needed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ListenerPlaceholder implements Decompressor {

    /** Compression 8 and 32946: zlib deflate. */
    @Override
    public byte[] decode(byte[] bytes, ByteOrder order) {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes);
        // Three times the input length is only a starting capacity; the stream grows past it when
        // needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 3);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Input ran out before the stream finished, so the loop stops and returns what was
                // inflated so far instead of spinning.
                if (n == 0 && inflater.needsInput()) break;
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new WrappedRuntimeException("Bad deflate data", e);
        } finally {
            // Frees the inflater's native memory on every path, including when DataFormatException
            // is wrapped.
            inflater.end();
        }
        return out.toByteArray();
    }
}
