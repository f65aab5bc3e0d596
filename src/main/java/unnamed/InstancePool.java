package unnamed;

/**
 * A fixed-size pool of reusable objects (the chart library's object pool under the name the app's
 * copied chart classes use). acquire hands out a pooled object, or a fresh one made by the
 * prototype when the pool is empty; release puts an object back while there is room.
 */
public class InstancePool {

    /** A poolable object; newInstance makes a fresh one of the same kind. */
    public abstract static class Item {
        public abstract Item newInstance();
    }

    public final Item[] items;
    public final Item prototype;
    public int count;
    public float refillRatio = 1f;

    public InstancePool(int capacity, Item prototype) {
        this.items = new Item[capacity];
        this.prototype = prototype;
        refill(1f);
    }

    public static synchronized InstancePool create(int capacity, Item prototype) {
        return new InstancePool(capacity, prototype);
    }

    /** Share of the capacity refilled when the pool runs empty, between 0 and 1. */
    public void setRefillRatio(float ratio) {
        refillRatio = Math.max(0f, Math.min(1f, ratio));
    }

    private void refill(float ratio) {
        int target = Math.max(1, (int) (items.length * ratio));
        for (int i = count; i < target && i < items.length; i++) {
            items[count++] = prototype.newInstance();
        }
    }

    public synchronized Item acquire() {
        if (count == 0) {
            refill(refillRatio);
        }
        Item item = items[--count];
        items[count] = null;
        return item;
    }

    public synchronized void release(Item item) {
        if (item != null && count < items.length) {
            items[count++] = item;
        }
    }
}
