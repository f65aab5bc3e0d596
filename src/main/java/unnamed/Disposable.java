package unnamed;

/**
 * A running piece of work or a subscription that can be stopped; after dispose() its results are
 * no longer delivered.
 */
public interface Disposable {
    void dispose();

    boolean isDisposed();
}
