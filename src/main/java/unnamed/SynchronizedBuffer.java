/*
 * Pool whose acquire and release run the SimplePool versions while holding a private lock object,
 * so calls from several threads are serialised on that one lock.
 */
package unnamed;

public class SynchronizedBuffer extends SimplePool {
    public final Object lock = new Object();

    public SynchronizedBuffer(int i) {
        super(i);
    }

    @Override
    public boolean release(Object obj) {
        boolean release;
        synchronized (lock) {
            release = super.release(obj);
        }
        return release;
    }

    @Override
    public Object acquire() {
        Object acquire;
        synchronized (lock) {
            acquire = super.acquire();
        }
        return acquire;
    }
}
