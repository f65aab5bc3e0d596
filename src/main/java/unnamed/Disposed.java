/*
 * Single-constant enum used as a terminal marker in AtomicReference<Disposable> slots, with static
 * helpers that swap, dispose or set a slot's content atomically. Once a slot holds DISPOSED, these
 * helpers never change it again.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public enum Disposed implements Disposable {
    DISPOSED;

    @Override // unnamed.Disposable
    public boolean isDisposed() {
        return true;
    }

    public static boolean isDisposed(Disposable disposable) {
        return disposable == DISPOSED;
    }

    @Override // unnamed.Disposable
    public void dispose() {
    }

    /**
     * Retries compareAndSet until it wins and does not dispose the old occupant. It returns false,
     * disposing the incoming value, only when the slot is already DISPOSED.
     */
    public static boolean replace(AtomicReference<Disposable> atomicReference, Disposable disposable) {
        while (true) {
            Disposable disposable2 = atomicReference.get();
            if (disposable2 == DISPOSED) {
                if (disposable != null) {
                    disposable.dispose();
                }
                return false;
            } else if (atomicReference.compareAndSet(disposable2, disposable)) {
                return true;
            }
        }
    }

    public static boolean dispose(AtomicReference<Disposable> atomicReference) {
        Disposable disposable = atomicReference.get();
        Disposed disposed = DISPOSED;
        if (disposable == disposed) {
            return false;
        }
        // getAndSet lets only one concurrent caller see the previous occupant, so that occupant is
        // disposed once and only that caller gets true.
        Disposable andSet = atomicReference.getAndSet(disposed);
        if (andSet != disposed) {
            if (andSet != null) {
                andSet.dispose();
            }
            return true;
        }
        return false;
    }

    public static boolean setOnce(AtomicReference<Disposable> atomicReference, Disposable disposable) {
        Objects2.requireNonNull(disposable, "d is null");
        // Succeeds only on a null slot. Otherwise the given disposable is disposed and false is
        // returned, with reportAlreadySet called unless the slot was already DISPOSED.
        if (atomicReference.compareAndSet(null, disposable)) {
            return true;
        }
        disposable.dispose();
        if (atomicReference.get() != DISPOSED) {
            reportAlreadySet();
            return false;
        }
        return false;
    }

    public static void reportAlreadySet() {
        ErrorHandler.onError(new DisposableStateException("Disposable already set!"));
    }
}
