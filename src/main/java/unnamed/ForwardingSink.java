/*
 * Base sink that passes every write, flush, close and timeout call straight to a wrapped sink, so
 * a subclass can override only the calls it needs to change.
 */
package unnamed;
import okio.Buffer;
import kotlin.jvm.internal.Intrinsics;
import okio.Timeout;

public abstract class ForwardingSink implements ByteSink {

    public final ByteSink delegate;

    public ForwardingSink(ByteSink delegate) {
        // A null delegate fails here at construction rather than on the first forwarded call.
        Intrinsics.checkNotNull(delegate, "delegate");
        this.delegate = delegate;
    }

    @Override
    public void write(Buffer source, long byteCount)  {
        Intrinsics.checkNotNull(source, "source");
        delegate.write(source, byteCount);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void flush()  {
        delegate.flush();
    }

    @Override
    public Timeout timeout() {
        return delegate.timeout();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + delegate + ")";
    }
}
