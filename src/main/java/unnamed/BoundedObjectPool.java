/*
 * Fixed-capacity pool that uses its array as a stack. release pushes at index size, and acquire
 * pops the most recently released object, nulling its slot so the pool drops its reference.
 */
package unnamed;

import androidx.core.util.Pools;

public class BoundedObjectPool implements Pools.Pool {
    public final Object[] items;
    public int size;

    public BoundedObjectPool(final int max) {
        // The array length set here is the pool's fixed limit for its whole life.
        if (max <= 0) throw new IllegalArgumentException("The max pool size must be > 0");
        this.items = new Object[max];
    }

    @Override
    public boolean release(Object instance) {
        if (this.size < this.items.length) {
            this.items[this.size] = instance;
            this.size++;
            // Returns false when the pool is full, so the instance stays with the caller.
            return true;
        } else return false;
    }

    @Override
    public Object acquire() {
        if (this.size > 0) {
            final int lastPooledIndex = this.size - 1;
            final Object instance = this.items[lastPooledIndex];
            this.items[lastPooledIndex] = null;

            this.size--;

            return instance;
        } else return null;
    }

    public void releaseAll(final Object[] instances, int number) {
        // number is capped at the array length. Entries beyond the pool's free space are dropped
        // without any signal.
        if (number > instances.length) number = instances.length;

        for (int i = 0; i < number; i++) {
            final Object instance = instances[i];
            if (this.size < this.items.length) {
                this.items[this.size] = instance;
                this.size++;
            }
        }
    }
}
