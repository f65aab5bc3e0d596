/*
 * Holds Disposables added from any thread and disposes them all together, once. A volatile
 * disposed flag gives a lock-free fast path that is rechecked under the instance lock before the
 * list is touched. canSplit adds, canPrune removes, and canMerge removes and then disposes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class DisposableContainer implements Disposable, CandidateFilter {

    /**
     * Created on the first add and set to null by dispose, so it stays null once the container is
     * disposed.
     */
    public DisposableList disposables;
    public volatile boolean disposed;

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        // The list is detached under the lock but disposed outside it, so slow or throwing
        // disposals run without the lock held; a second call returns early because disposed is
        // already true.
        DisposableList copy;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            copy = disposables;
            disposables = null;
        }
        disposeAll(copy);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean canSplit(Disposable value) {
        Objects2.requireNonNull(value, "disposable is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    DisposableList current = disposables;
                    if (current == null) {
                        current = new DisposableList();
                        disposables = current;
                    }
                    current.add(value);
                    return true;
                }
            }
        }
        // Reached after disposal: the value is disposed at once so it is not left live, and false
        // tells the caller it was not added.
        value.dispose();
        return false;
    }

    @Override
    public boolean canMerge(Disposable disposable) {
        if (canPrune(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean canPrune(Disposable disposable) {
        Objects2.requireNonNull(disposable, "disposables is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }
            DisposableList current = disposables;
            // Returns false for an item that was never added or was already removed, and canMerge
            // then leaves that item undisposed.
            if (current != null && current.remove(disposable)) {
                return true;
            }
        }
        return false;
    }

    public void disposeAll(DisposableList items) {
        if (items == null) {
            return;
        }
        // Every item is disposed even if earlier ones throw. Each error is reported, then a single
        // error is rethrown wrapped, or several are rethrown together as one CompositeException.
        List<Throwable> errors = null;
        for (Object next : items.values()) {
            if (next instanceof Disposable) {
                try {
                    ((Disposable) next).dispose();
                } catch (Throwable ex) {
                    FatalErrors.report(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw ExceptionWrapper.wrap(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }
}
