/*
 * Wraps an InputStream so that the wrapper can be reused through a static pool and so that read
 * and skip failures are remembered. obtain takes a pooled instance or makes a new one, then
 * attaches the stream. Every stream call is delegated to it, and read and skip store any
 * IOException before rethrowing, for getException to report. release clears both fields and
 * returns the instance to the pool, so an instance must not be used after release, since its
 * wrapped stream is then null.
 */
package unnamed;
import com.bumptech.glide.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public final class PooledInputStream extends InputStream {
    public static final Queue<PooledInputStream> POOL;
    public InputStream wrapped;
    /**
     * Last IOException from read or skip; it stays set until release.
     */
    public IOException exception;

    static {
        POOL = Util.createQueue(0);
    }

    public static PooledInputStream obtain(InputStream inputStream) {
        Queue<PooledInputStream> queue = POOL;
        PooledInputStream pooledInputStream;
        // poll and offer each lock the queue, so concurrent obtain and release calls never touch
        // it at the same time.
        synchronized (queue) {
            pooledInputStream = queue.poll();
        }
        if (pooledInputStream == null) {
            pooledInputStream = new PooledInputStream();
        }
        pooledInputStream.setInputStream(inputStream);
        return pooledInputStream;
    }

    public IOException getException() {
        return this.exception;
    }

    @Override // java.io.InputStream
    public int available() throws IOException {
        return this.wrapped.available();
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        // Closing the wrapped stream does not return this wrapper to the pool; release must still
        // be called.
        this.wrapped.close();
    }

    public void release() {
        // Clearing first keeps a pooled instance from holding the old stream or reporting its old
        // failure to the next user.
        this.exception = null;
        this.wrapped = null;
        Queue<PooledInputStream> queue = POOL;
        synchronized (queue) {
            queue.offer(this);
        }
    }

    public void setInputStream(InputStream inputStream) {
        this.wrapped = inputStream;
    }

    @Override // java.io.InputStream
    public void mark(int i) {
        this.wrapped.mark(i);
    }

    @Override // java.io.InputStream
    public boolean markSupported() {
        return this.wrapped.markSupported();
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
        try {
            return this.wrapped.read();
        } catch (IOException e) {
            // The failure is kept so that getException can still report it if a consumer catches
            // the exception.
            this.exception = e;
            throw e;
        }
    }

    @Override // java.io.InputStream
    public synchronized void reset() throws IOException {
        this.wrapped.reset();
    }

    @Override // java.io.InputStream
    public long skip(long j) throws IOException {
        try {
            return this.wrapped.skip(j);
        } catch (IOException e) {
            this.exception = e;
            throw e;
        }
    }

    @Override // java.io.InputStream
    public int read(byte[] buffer) throws IOException {
        try {
            return this.wrapped.read(buffer);
        } catch (IOException e) {
            this.exception = e;
            throw e;
        }
    }

    @Override // java.io.InputStream
    public int read(byte[] buffer, int offset, int count) throws IOException {
        try {
            return this.wrapped.read(buffer, offset, count);
        } catch (IOException e) {
            this.exception = e;
            throw e;
        }
    }
}
