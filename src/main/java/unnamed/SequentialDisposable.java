/*
 * Holds the current Disposable in an atomic reference and delegates disposing, the disposed check
 * and swapping in a replacement to Disposed's static helpers.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class SequentialDisposable extends AtomicReference<Disposable> implements Disposable {
    @Override
    public void dispose() {
        Disposed.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return Disposed.isDisposed(get());
    }

    public boolean replace(Disposable next) {
        return Disposed.replace(this, next);
    }
}
