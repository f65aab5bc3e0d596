package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Scheduler whose every worker owns one thread (a CancellableScheduler); the thread ends when the
 * worker is cancelled. The schedulers of the task framework differ only in their thread names.
 */
public class NewThreadScheduler extends Scheduler {
    public final ThreadFactory threadFactory;

    public NewThreadScheduler(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new CancellableScheduler(threadFactory);
    }
}
