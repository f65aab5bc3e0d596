package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads LF-terminated lines from a byte stream through its own buffer. readLine and close lock on
 * the stream, and a null buffer marks the reader as closed.
 */
public class LineReader implements Closeable {

    /**
     * The underlying stream to wrap
     */
    public final InputStream stream;

    /**
     * The buffer containing the data
     */
    public byte[] buffer;

    public final Charset charset;

    /**
     * The start of valid data in the buffer
     */
    public int position;

    /**
     * The end of valid data in the buffer
     */
    public int limit;

    public LineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }

    /**
     * Constructs a new {@code LineReader} with the specified capacity.
     *
     * @param in       the {@link InputStream} to read data from.
     * @param capacity the capacity of the buffer.
     * @param charset  the charset used to decode data. Only US-ASCII
     *                 is supported.
     * @throws NullPointerException     if {@code in} or {@code charset} is null.
     * @throws IllegalArgumentException if {@code capacity} is not positive.
     */
    public LineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) {
            // Throwing null raises a NullPointerException.
            throw null;
        }
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Lines are split by comparing single bytes with '\n' and '\r', so only US-ASCII is
        // accepted.
        if (!(charset.equals(StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.stream = in;
        this.charset = charset;
        buffer = new byte[capacity];
    }

    /**
     * Closes the reader.
     *
     * @throws IOException if an error occurs attempting to close this reader.
     */
    @Override
    public void close() throws IOException {
        // close shares the stream lock with readLine. Nulling the buffer first means the stream is
        // closed only once, even if close is called again.
        synchronized (stream) {
            if (buffer != null) {
                buffer = null;
                stream.close();
            }
        }
    }

    /**
     * Reads from the underlying stream to refill the buffer discarding existing data.
     *
     * @throws IOException if an error occurs while refilling the buffer.
     */
    public final void fill() throws IOException {
        // Overwrites the buffer from index 0, so unread bytes between position and limit are lost
        // unless the caller copies them first. At end of stream this throws EOFException and
        // leaves position and limit unchanged.
        int result = stream.read(buffer, 0, buffer.length);
        if (result == -1) {
            throw new EOFException();
        }
        position = 0;
        limit = result;
    }

    /**
     * @return whether or not the underlying stream has been completely read.
     */
    public boolean isEndOfStream() {
        // limit is -1 only while readLine is refilling, and it stays -1 after fill throws
        // EOFException.
        return limit == -1;
    }

    /**
     * Reads up until the next LF and returns the read string (not including
     * the LF or a CR right before it)
     *
     * @throws IOException if an error occurs while reading from the stream.
     */
    public String readLine() throws IOException {
        synchronized (stream) {
            // Has the stream been closed?
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }

            // Are there still some bytes remaining in the buffer?
            if (position >= limit) {
                // An empty buffer at end of stream ends the call with EOFException.
                fill();
            }

            // Fast path: the whole line is already in the buffer and is decoded from it directly.
            for (int i = position; i != limit; ++i) {
                if (buffer[i] == '\n') {
                    String res;
                    // drop a CR right before the LF
                    if ((i != position) && (buffer[i - 1] == '\r')) {
                        res = new String(buffer, position, i - 1 - position, charset.name());
                    } else {
                        res = new String(buffer, position, i - position, charset.name());
                    }
                    // The next line starts just after the LF.
                    position = i + 1;
                    return res;
                }
            }
            // Slow path: the line spans several refills, so bytes build up here, sized for the
            // leftover bytes plus 80.
            ByteArrayOutputStream out = new ByteArrayOutputStream(limit - position + 80) {

                @Override
                public String toString() {
                    // The CR is dropped here because it can be the last byte of one fill while the
                    // LF is the first byte of the next. With count 5 and buf[4] == '\r', 4 bytes
                    // are decoded.
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, LineReader.getCharset(LineReader.this).name());
                    } catch (UnsupportedEncodingException e) {
                        // The name comes from an existing Charset, so a failed lookup is treated
                        // as impossible.
                        throw new AssertionError(e);
                    }
                }
            };
            loop:
            while (true) {
                // The leftover bytes must be copied before fill overwrites the buffer.
                out.write(buffer, position, limit - position);
                // Mark unfilled
                limit = -1;
                fill();
                for (int i = position; i != limit; ++i) {
                    if (buffer[i] == '\n') {
                        // Skips an empty write when the LF is the first byte after a refill.
                        if (i != position) {
                            out.write(buffer, position, i - position);
                        }
                        position = i + 1;
                        break loop;
                    }
                }
            }
            // Uses the overridden toString, which strips a trailing CR.
            return out.toString();
        }
    }

    public static Charset getCharset(LineReader reader) {
        return reader.charset;
    }
}
