package unnamed;

import java.util.concurrent.TimeUnit;

public final class ConnectionPoolHolder {
    public final eg5 delegate;

    public ConnectionPoolHolder(eg5 delegate) {
        this.delegate = delegate;
    }

    public final eg5 getDelegate() {
        return this.delegate;
    }

    /**
     * Wraps a new eg5 built from fa6.i with the given idle limit and keep-alive.
     */
    public ConnectionPoolHolder(int maxIdleConnections, long keepAliveDuration, TimeUnit timeUnit) {
        this(new eg5(fa6.i, maxIdleConnections, keepAliveDuration, timeUnit));
    }

    /** Creates a pool with default settings. */
    public ConnectionPoolHolder() {
        // 5 idle connections, kept alive 5 minutes.
        this(5, 5L, TimeUnit.MINUTES);
    }
}
