package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IoUtils {
    /**
     * Closes {@code c} ignoring any checked exceptions. Does nothing
     * if {@code c} is null.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies all bytes from {@code in} to {@code out}.
     * Any I/O exception is rethrown unchecked.
     *
     * @return the number of bytes copied.
     */
    public static long copy(InputStream in, OutputStream out) {
        try {
            long total = 0;
            // Reads up to 4096 bytes at a time; read may return fewer, so only the c bytes read
            // are written. Neither stream is closed here.
            byte[] buffer = new byte[4096];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
                total += c;
            }
            return total;
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw only satisfies the compiler. The original
            // Throwable, even a checked IOException, propagates unchanged.
            throw IoUtils.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Returns a byte array containing all bytes from {@code in}.
     */
    public static byte[] readBytes(InputStream in) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole stream is held in memory before the array is returned.
        copy(in, bos);
        return bos.toByteArray();
    }

    /**
     * Throws {@code t} without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
