package unnamed;

import java.util.concurrent.Callable;

public final class ThreadedFutureTask extends FutureDisposable implements Callable<Void> {


    /**
     * Wraps the given runnable so that it can be run as a {@link Callable}.
     *
     * @param runnable the runnable task
     */
    public ThreadedFutureTask(Runnable runnable) {
        super(runnable);
    }

    @Override
    public Void call() {
        // The runner is recorded only while run() executes.
        runner = Thread.currentThread();
        try {
            runnable.run();
        } finally {
            // Runs even when the runnable throws. The task is marked COMPLETED and runner is
            // cleared, while the exception still propagates.
            lazySet(COMPLETED);
            runner = null;
        }
        return null;

    }
}
