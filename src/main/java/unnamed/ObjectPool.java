/*
 * Caps its queue at 20 entries: acquire reuses a queued key or calls create when none is left, and
 * release drops a key once 20 are already queued.
 */
package unnamed;

import com.bumptech.glide.util.Util;

import java.util.Queue;

public abstract class ObjectPool {
    private static final int MAX_POOL_SIZE = 20;
    public final Queue pool = Util.createQueue(MAX_POOL_SIZE);
    public abstract ReusableKey create();
    public ReusableKey acquire() {
        ReusableKey object = (ReusableKey) pool.poll();
        return (object != null) ? object : create();
    }
    public void release(ReusableKey object) {
        if (pool.size() < MAX_POOL_SIZE) {
            pool.offer(object);
        }
    }
}
