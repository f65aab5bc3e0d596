/*
 * Runs a Runnable under an executor while run, dispose and setFuture race through compareAndSet
 * loops over the three slots. When run finishes, slot 0 becomes DISPOSED and the parent's canPrune
 * is called, unless dispose got there first by setting DONE. dispose records CANCELLED or
 * INTERRUPTED in slot 1 and cancels any Future already there; setFuture applies that recorded
 * cancel to a Future that arrives later.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReferenceArray;

// slot 0: parent container, slot 1: future, slot 2: thread running the task
public final class ScheduledRunnable extends AtomicReferenceArray<Object> implements Runnable, Callable<Object>, Disposable {

    public static final Object DONE = new Object();
    public static final Object CANCELLED = new Object();
    public static final Object INTERRUPTED = new Object();
    public static final Object DISPOSED = new Object();

    public final Runnable runnable;

    public ScheduledRunnable(Runnable runnable, CandidateFilter parent) {
        super(3);
        this.runnable = runnable;
        this.lazySet(0, parent);
    }

    @Override
    public Object call() {
        run();
        return null;
    }

    @Override
    public void run() {
        // Lets dispose tell whether it is being called from inside the task, where it must not
        // interrupt.
        lazySet(2, Thread.currentThread());
        try {
            try {
                runnable.run();
            } catch (Throwable e) {
                // Errors go to ErrorHandler instead of propagating, so the executor sees a normal
                // finish.
                ErrorHandler.handleError(e);
            }
        } finally {
            lazySet(2, null);
            Object o = get(0);
            // DONE means dispose already notified the parent; otherwise the CAS claims the slot,
            // so a racing dispose then skips its own canPrune.
            if (o != DONE) {
                if (compareAndSet(0, o, DISPOSED)) {
                    if (o != null) {
                        ((CandidateFilter) o).canPrune(this);
                    }
                }
            }

            for (; ; ) {
                o = get(1);
                // Cancel markers stay in place; any other value, including a Future or null,
                // becomes DISPOSED, so a later setFuture just returns.
                if (o == CANCELLED || o == INTERRUPTED) {
                    break;
                }
                if (compareAndSet(1, o, DISPOSED)) {
                    break;
                }
            }
        }
    }

    @Override
    public void dispose() {
        Object future;
        for (; ; ) {
            future = get(1);
            if (future == DISPOSED || future == CANCELLED || future == INTERRUPTED) {
                break;
            }
            // False only when the task disposes itself from its own thread; then CANCELLED is
            // recorded and the Future is cancelled without interrupting.
            boolean mayInterruptIfRunning = get(2) != Thread.currentThread();
            Object v = !mayInterruptIfRunning ? CANCELLED : INTERRUPTED;
            if (compareAndSet(1, future, v)) {
                if (future != null) {
                    ((Future<?>) future).cancel(mayInterruptIfRunning);
                }
                break;
            }
        }

        for (; ; ) {
            Object o = get(0);
            // A null parent means there is no container to notify.
            if (o == DONE || o == DISPOSED || o == null) {
                return;
            }
            if (compareAndSet(0, o, DONE)) {
                ((CandidateFilter) o).canPrune(this);
                return;
            }
        }
    }

    @Override
    public boolean isDisposed() {
        Object o = get(0);
        return o == DONE || o == DISPOSED;
    }

    public void setFuture(Future<?> future) {
        for (; ; ) {
            Object o = get(1);
            if (o == DISPOSED) {
                return;
            }
            if (o == CANCELLED) {
                future.cancel(false);
                return;
            }
            if (o == INTERRUPTED) {
                future.cancel(true);
                return;
            }
            if (compareAndSet(1, o, future)) {
                return;
            }
        }
    }

}
