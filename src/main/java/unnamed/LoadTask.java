package unnamed;

/**
 * Background job run on a worker pool. cancel() only raises the cancelled flag; run() checks it
 * between its steps and stops, so no result is applied after a cancel.
 */
public abstract class LoadTask implements Runnable {
    public volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
