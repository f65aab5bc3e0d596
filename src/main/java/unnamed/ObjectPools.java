package unnamed;

import java.util.ArrayDeque;

/**
 * Pools of reusable GL objects.
 */
public abstract class ObjectPools {

    /**
     * Keeps up to limit released texture items so their GL textures are reused for surfaces of
     * the same size instead of being made again.
     */
    public abstract static class FixedPool implements SpriteBatch.Factory {
        public final int limit;
        public final ArrayDeque<SpriteBatch> free = new ArrayDeque<>();

        public FixedPool(int limit) {
            this.limit = limit;
        }

        @Override
        public synchronized SpriteBatch create(SizedSurface surface) {
            SpriteBatch item = null;
            for (SpriteBatch b : free) {
                if (b.size == surface.getWidth() && b.height == surface.getHeight()) {
                    item = b;
                    break;
                }
            }
            if (item != null) {
                free.remove(item);
                item.texture = surface;
            } else {
                item = new SpriteBatch(surface);
            }
            item.pool = this;
            item.next = null;
            return item;
        }

        /** Takes the item back; false when the pool is full. */
        public synchronized boolean release(SpriteBatch item) {
            if (free.size() >= limit) return false;
            item.texture = null;
            item.next = null;
            free.add(item);
            return true;
        }

        /** Drops the pooled items and gives their textures up. */
        public synchronized void clear() {
            for (SpriteBatch b : free) {
                b.pool = null;
                b.release();
            }
            free.clear();
        }
    }
}
