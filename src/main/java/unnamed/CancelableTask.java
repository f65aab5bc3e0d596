package unnamed;

/**
 * Worker thread that can be asked to stop: cancel() raises the cancelled flag, which run() checks
 * between its steps (between lines read from a socket, before saving a result ...).
 */
public abstract class CancelableTask extends Thread {
    public volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
