/*
 * Makes named threads for an executor from one prefix plus a running count. The factory is itself
 * the atomic counter, so threads created at the same time still get distinct names.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes threads named prefix-N with the given priority, as daemons when asked.
 */
public final class NamedThreadFactory extends AtomicLong implements ThreadFactory {
    public final String prefix;
    public final int priority;
    public final boolean daemon;

    public NamedThreadFactory(String prefix, int priority, boolean daemon) {
        this.prefix = prefix;
        this.priority = priority;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet starts the count at 1, so prefix "io" gives io-1, then io-2.
        Thread t = new Thread(r, prefix + "-" + incrementAndGet());
        t.setPriority(priority);
        t.setDaemon(daemon);
        return t;
    }
}
