package unnamed;

import java.io.Closeable;
import java.io.Flushable;

/**
 * flush and close declare no IOException, unlike Closeable and Flushable.
 */
public interface ByteSink extends Closeable, Flushable {
    void write(BufferSink source, long byteCount);

    @Override
    void flush();

    IoTimeout timeout();

    @Override
    void close();
}
