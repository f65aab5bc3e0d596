package unnamed;

/**
 * This is a free list implementation with limited size.
 */
public class SimplePool implements androidx.core.util.Pools.Pool {

    public final Object[] pool;
    public int size;

    /**
     * @param maxSize The max pool size.
     * @throws IllegalArgumentException If the max pool size is less than one.
     */
    public SimplePool(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        pool = new Object[maxSize];
    }

    @Override
    public Object acquire() {
        // Returns null when the pool is empty. The slot is cleared, so the pool keeps no reference
        // to an object it has handed out.
        if (size > 0) {
            final int i = --size;
            Object tmp = pool[i];
            pool[i] = null;
            return tmp;
        }
        return null;
    }


    @Override
    public boolean release(Object instance) {
        // The duplicate check is by identity and scans every pooled entry. When the pool is full
        // the instance is not kept and false is returned.
        if (isInPool(instance)) {
            throw new IllegalStateException("Already in the pool!");
        }
        if (size < pool.length) {
            pool[size++] = instance;
            return true;
        }
        return false;
    }

    public final boolean isInPool(Object instance) {
        for (int i = 0; i < size; i++) {
            if (pool[i] == instance) {
                return true;
            }
        }
        return false;
    }

}
