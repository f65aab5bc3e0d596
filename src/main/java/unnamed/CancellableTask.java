/*
 * Runnable whose run() passes onRun true once cancel() has set state to NO; the value onRun
 * returns is discarded.
 */
package unnamed;

public abstract class CancellableTask implements Runnable {
    private final static int YES = 1;
    private final static int NO = 0;
    public int state = YES;
    /**
     * Set by cancel(); tasks that override run() poll it.
     */
    public volatile boolean cancelled;

    public CancellableTask() {
    }

    @Override
    public void run() {
        onRun(state == NO);
    }

    public int onRun(boolean canceled) {
        return 0;
    }

    public void cancel() {
        state = NO;
        cancelled = true;
    }
}
