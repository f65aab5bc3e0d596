package unnamed;

import java.util.Queue;

public abstract class ObjectPool {
    private static final int MAX_POOL_SIZE = 20;
    public final Queue pool = Queues.create(MAX_POOL_SIZE);
    public abstract Poolable create();
    public Poolable acquire() {
        Poolable object = (Poolable) pool.poll();
        return (object != null) ? object : create();
    }
    public void release(Poolable object) {
        // Once 20 objects are pooled, further released objects are dropped; acquire creates a new
        // one when the pool is empty.
        if (pool.size() < MAX_POOL_SIZE) {
            pool.offer(object);
        }
    }
}
