/*
 * Wraps a Runnable as a disposable; when the base class hands over the stored value, onValue casts
 * it back and runs it on the calling thread.
 */
package unnamed;

public final class RunnableDisposable extends RunnableDisposableBase {
    public RunnableDisposable(Runnable runnable) {
        super(runnable);
    }

    @Override
    public void onValue(Object runnable) {
        execute((Runnable) runnable);
    }

    public void execute(Runnable runnable) {
        runnable.run();
    }

    @Override
    public String toString() {
        return "RunnableDisposable(disposed=" + isDisposed() + ", " + get() + ")";
    }
}
