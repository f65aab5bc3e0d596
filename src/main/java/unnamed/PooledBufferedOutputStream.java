package unnamed;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered stream whose buffer is borrowed from a ArrayPool and returned on close. It must not be
 * written to after close, because the buffer is then null.
 */
public final class PooledBufferedOutputStream extends OutputStream {

    public final OutputStream out;
    public byte[] buffer;
    public int count;
    public ArrayPool bufferPool;

    public PooledBufferedOutputStream(OutputStream out, ArrayPool bufferPool) {
        // The default buffer size is 64 KiB.
        this(out, bufferPool, 65536);
    }

    public PooledBufferedOutputStream(OutputStream out, ArrayPool bufferPool, int bufferSize) {
        this.out = out;
        this.bufferPool = bufferPool;
        this.buffer = bufferPool.get(bufferSize, byte[].class);
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    @Override
    public void write(int b) throws IOException {
        // A full buffer is flushed at once, so it is never left full between calls.
        buffer[count++] = (byte) b;
        flushIfFull();
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int copied = 0;
        do {
            int dataRemaining = len - copied;
            int writeOffset = off + copied;

            // Bypassing the buffer is allowed only when the buffer is empty; otherwise buffered
            // bytes would be written after newer ones.
            if (count == 0 && dataRemaining >= buffer.length) {
                // The buffer is empty and the remaining data is at least as big
                // as the buffer, so we write directly from 'b' to the underlying
                // stream.
                out.write(b, writeOffset, dataRemaining);
                return;
            } else {
                // Write as much data from 'b' into our buffer as possible.
                int amountToCopy = Math.min(dataRemaining, buffer.length - count);
                System.arraycopy(b, writeOffset, buffer, count, amountToCopy);
                count += amountToCopy;
                copied += amountToCopy;
                flushIfFull();
            }
        } while (copied < len);
    }

    public final void flushIfFull() throws IOException {
        if (count == buffer.length) {
            flushBuffer();
        }
    }

    public final void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    @Override
    public void close() throws IOException {
        // out is closed even if flushing throws.
        try {
            flush();
        } finally {
            out.close();
        }
        // The buffer goes back to the pool only when flush and close both finish without an
        // exception.
        releaseBuffer();
    }

    public final void releaseBuffer() {
        // The null check makes release idempotent, so a second close does not put the same array
        // back twice.
        if (buffer != null) {
            bufferPool.put(buffer);
            buffer = null;
        }
    }
}
