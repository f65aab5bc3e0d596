package unnamed;

/**
 * The handle returned for work that was never scheduled: already disposed, dispose does nothing.
 */
public enum EmptyDisposable implements Disposable {
    INSTANCE;

    @Override
    public void dispose() {
    }

    @Override
    public boolean isDisposed() {
        return true;
    }
}
