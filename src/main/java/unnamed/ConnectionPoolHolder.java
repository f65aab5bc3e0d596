package unnamed;

import okhttp3.internal.connection.RealConnectionPool;

import java.util.concurrent.TimeUnit;

public final class ConnectionPoolHolder {
    public final RealConnectionPool delegate;

    public ConnectionPoolHolder(RealConnectionPool delegate) {
        this.delegate = delegate;
    }

    public final RealConnectionPool getDelegate() {
        return this.delegate;
    }

    /**
     * Wraps a new RealConnectionPool built from fa6.i with the given idle limit and keep-alive.
     */
    public ConnectionPoolHolder(int maxIdleConnections, long keepAliveDuration, TimeUnit timeUnit) {
        this(new RealConnectionPool(maxIdleConnections, keepAliveDuration, timeUnit));
    }

    /** Creates a pool with default settings. */
    public ConnectionPoolHolder() {
        // 5 idle connections, kept alive 5 minutes.
        this(5, 5L, TimeUnit.MINUTES);
    }
}
