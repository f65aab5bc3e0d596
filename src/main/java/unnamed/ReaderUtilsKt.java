/*
 * Copies characters from a Reader into a Writer through a fixed buffer and counts them.
 * readToString builds a whole-stream string on top of that copy, using an 8192-char default
 * buffer. Neither method closes the reader or the writer.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public abstract class ReaderUtilsKt {
    public static final long copyTo(Reader reader, Writer writer, int bufferSize) throws IOException {
        java.util.Objects.requireNonNull(reader, "<this>");
        java.util.Objects.requireNonNull(writer, "out");
        char[] buffer = new char[bufferSize];
        int read = reader.read(buffer);
        long copied = 0;
        // Runs until read returns -1. A read of zero characters writes nothing and reads again,
        // and the returned total is the sum of all counts written.
        while (read >= 0) {
            writer.write(buffer, 0, read);
            copied += (long) read;
            read = reader.read(buffer);
        }
        return copied;
    }

    public static long copyTo$default(Reader reader, Writer writer, int bufferSize, int mask, Object marker) throws IOException {
        // Bit 2 of mask means bufferSize was omitted, so 8192 replaces the passed value; marker is
        // ignored.
        if ((mask & 2) != 0) {
            bufferSize = 8192;
        }
        return copyTo(reader, writer, bufferSize);
    }

    public static final String readToString(Reader reader) throws IOException {
        java.util.Objects.requireNonNull(reader, "<this>");
        StringWriter writer = new StringWriter();
        // The 0 passed here is discarded because mask 2 selects the default buffer size.
        copyTo$default(reader, writer, 0, 2, null);
        String stringWriter = writer.toString();
        java.util.Objects.requireNonNull(stringWriter, "buffer.toString()");

        return stringWriter;
    }
}
