/*
 * Disposable wrapper around a Future kept in this AtomicReference, where two sentinel FutureTasks
 * mark the completed and disposed states by identity. setFuture installs a Future unless a
 * sentinel is already present, and dispose swaps in DISPOSED_MARKER and cancels the Future it
 * replaced.
 */
package unnamed;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

public abstract class FutureDisposable extends AtomicReference implements Disposable {
    public static final FutureTask COMPLETED;
    public static final FutureTask DISPOSED_MARKER;
    public final Runnable runnable;
    public Thread runner;

    static {
        Runnable emptyRunnable = EmptyRunnable.INSTANCE;
        COMPLETED = new FutureTask(emptyRunnable, null);
        DISPOSED_MARKER = new FutureTask(emptyRunnable, null);
    }

    public FutureDisposable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void dispose() {
        Future future = (Future) get();
        if (future == COMPLETED || future == DISPOSED_MARKER) {
            return;
        }
        FutureTask futureTask = DISPOSED_MARKER;
        if (future != futureTask && compareAndSet(future, futureTask) && future != null) {
            // Interrupts only when called from a thread other than runner, so a task that disposes
            // itself is not interrupted.
            future.cancel(this.runner != Thread.currentThread());
        }
    }

    @Override
    public final boolean isDisposed() {
        Object obj = get();
        return obj == COMPLETED || obj == DISPOSED_MARKER;
    }

    public final void setFuture(Future future) {
        while (true) {
            Future future2 = (Future) get();
            // After COMPLETED the new future is dropped without being cancelled; after
            // DISPOSED_MARKER it is cancelled at once.
            if (future2 == COMPLETED) {
                return;
            }
            if (future2 == DISPOSED_MARKER) {
                future.cancel(this.runner != Thread.currentThread());
                return;
            } else if (compareAndSet(future2, future)) {
                return;
            }
        }
    }
}
