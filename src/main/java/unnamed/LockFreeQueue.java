/*
 * Lock-free queue that keeps its current kotlinx LockFreeTaskQueueCore in _cur and swaps in the
 * next core by compare-and-set when the current one can no longer be used, so adders, removers and
 * clear run without locks.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.internal.LockFreeTaskQueueCore;

public class LockFreeQueue {

    public final static AtomicReferenceFieldUpdater CUR_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LockFreeQueue.class, Object.class, "_cur");


    private volatile Object _cur;


    public LockFreeQueue(boolean single) {
        // The first core starts with capacity 8.
        _cur = new LockFreeTaskQueueCore(8, single);
    }

    public final boolean add(Object element) {

        while (true) {
            LockFreeTaskQueueCore cur = (LockFreeTaskQueueCore)_cur;
            // Result 0 means stored; 1 makes the loop advance _cur to the next core and retry; 2
            // makes the add fail.
            int added = cur.addLast(element);
            if (added == 0) return true;
            if (added == 1) {
                // A failed compare-and-set means another thread already advanced _cur, so the loop
                // just rereads it.
                CUR_UPDATER.compareAndSet(this, cur, cur.next());
                continue;
            }
            if (added == 2) return false;
        }
    }

    public final void clear() {
        while (true) {
            LockFreeTaskQueueCore cur = (LockFreeTaskQueueCore)_cur;
            if (cur.close()) return;
            CUR_UPDATER.compareAndSet(this, cur, cur.next());
        }
    }

    public final int size() {
        return ((LockFreeTaskQueueCore)_cur).getSize();
    }

    public final Object removeFirst() {
        while (true) {
            LockFreeTaskQueueCore cur = (LockFreeTaskQueueCore)_cur;
            Object result = cur.removeFirstOrNull();
            // REMOVE_FROZEN sends the loop to the next core; any other value, including null when
            // empty, is returned.
            if (result != LockFreeTaskQueueCore.REMOVE_FROZEN) return result;
            CUR_UPDATER.compareAndSet(this, cur, cur.next());
        }
    }

}
