package unnamed;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds at most one value under a lock, handing it straight to a waiting consumer when one accepts
 * it.
 */
public class LockedValueHolder extends AbstractHolder {

    public final ReentrantLock lock = new ReentrantLock();
    public Object value = Sentinels.UNSET;

    public LockedValueHolder(Function1 handler) {
        super(handler);
    }

    @Override
    public String describeValue() {
        lock.lock();
        try {
            return "(value=" + value + ")";
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Object awaitValue(Object value) {
        Waiter waiter = null;
        lock.lock();
        try {
            ensureNotCancelled();
            // Waiters are only tried while nothing is stored. Waiters whose tryComplete returns
            // null are dropped.
            if (this.value == Sentinels.UNSET)
                while (true) {
                    waiter = takeNextWaiter();
                    if (waiter == null)
                        break;
                    Preconditions.checkNotNull(waiter);
                    if (waiter.tryComplete(value, null) != null)
                        break;
                }
            // no waiter took the value, so store it
            if (waiter == null) {
                // Replaces any stored value. If one was already there and a handler exists, the
                // failure is thrown after the replacement.
                FailureException cause = completeWith(value);
                if (cause != null) {
                    throw cause;
                } else {
                    return Sentinels.SUSPENDED;
                }
            }
        } finally {
            lock.unlock();
        }

        // Runs outside the lock, after the waiter was removed from the queue.
        waiter.setValue(value);
        return waiter.getValue();
    }

    @Override
    public final boolean isCancellable() {
        return false;
    }

    @Override
    public final boolean isUnset() {
        lock.lock();
        try {
            return value == Sentinels.UNSET;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Object pollValue() {
        lock.lock();
        try {
            Object value = this.value;
            // A value is taken once: reading it resets the holder to UNSET.
            if (value == Sentinels.UNSET) {
                ensureNotCancelled();
                return Sentinels.PENDING;
            } else {
                this.value = Sentinels.UNSET;
                return value;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called from awaitValue with lock held, and reads and writes value without locking itself.
     */
    public final FailureException completeWith(Object value) {
        Object old = this.value;
        FailureException cause = null;
        if (old != Sentinels.UNSET) {
            Function1 handler = this.handler;
            if (handler != null)
                cause = CompletionHelper.createFailure$default(handler, old, null, 2, null);
        }
        this.value = value;
        return cause;
    }

    @Override
    public boolean addWaiter(QueuedWaiter waiter) {
        lock.lock();
        try {
            return super.addWaiter(waiter);
        } finally {
            lock.unlock();
        }
    }
}
