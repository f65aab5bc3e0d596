/*
 * Declares a closable, flushable sink that writes byteCount bytes from an okio Buffer and exposes
 * a Timeout.
 */
package unnamed;
import okio.Timeout;
import okio.Buffer;

import java.io.Closeable;
import java.io.Flushable;

public interface ByteSink extends Closeable, Flushable {
    void write(Buffer source, long byteCount);

    @Override
    void flush();

    Timeout timeout();

    @Override
    void close();
}
