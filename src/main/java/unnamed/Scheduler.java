package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Runs work on some thread or threads. Work is given to a Worker, which runs its tasks one after
 * another and can be cancelled as a whole; scheduleDirect uses a fresh worker for one task.
 */
public abstract class Scheduler {

    public abstract Worker createWorker();

    public Disposable scheduleDirect(Runnable run) {
        return scheduleDirect(run, 0L, TimeUnit.NANOSECONDS);
    }

    /**
     * The worker is cancelled once the task has run.
     */
    public Disposable scheduleDirect(final Runnable run, long delay, TimeUnit unit) {
        final Worker worker = createWorker();
        final Runnable task = ErrorHandler.wrap(run);
        worker.schedule(() -> {
            try {
                task.run();
            } finally {
                worker.cancel();
            }
        }, delay, unit);
        return worker;
    }

    public abstract static class Worker implements Disposable {

        public Disposable schedule(Runnable run) {
            return schedule(run, 0L, TimeUnit.NANOSECONDS);
        }

        public abstract Disposable schedule(Runnable run, long delay, TimeUnit unit);

        /**
         * Drops the tasks not yet run; later schedule calls do nothing.
         */
        public abstract void cancel();

        public abstract boolean isCancelled();

        @Override
        public void dispose() {
            cancel();
        }

        @Override
        public boolean isDisposed() {
            return isCancelled();
        }

        /**
         * The worker's clock.
         */
        public long now(TimeUnit unit) {
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
