package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Worker backed by its own scheduled executor. Once cancel or shutdown has run, schedule returns
 * an already disposed handle.
 */
public class CancellableScheduler extends Scheduler.Worker implements Disposable {
    public final ScheduledExecutorService executor;

    public volatile boolean cancelled;

    public CancellableScheduler(ThreadFactory threadFactory) {
        super();
        this.executor = SchedulerPoolFactory.createScheduledExecutor(threadFactory);
    }

    @Override
    public void cancel() {
        // shutdownNow interrupts running tasks and drops queued ones. The flag stops it being
        // repeated.
        if (!cancelled) {
            cancelled = true;
            executor.shutdownNow();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
        if (cancelled) {
            return EmptyDisposable.INSTANCE;
        }
        return scheduleActual(run, delay, unit, null);
    }

    /**
     * Wraps the given runnable into a ScheduledRunnable and schedules it
     * on the underlying ScheduledExecutorService.
     * <p>
     * If the schedule has been rejected, the ScheduledRunnable is removed
     * from the container again.
     *
     * @param run           the task to schedule
     * @param delay         the time to delay the execution
     * @param unit          the unit of measure of the delay time
     * @param parent        if not null, the container to remove the task from if rejected
     * @return the ScheduledRunnable instance that wraps the task
     */
    public ScheduledRunnable scheduleActual(final Runnable run,
                                            long delay, TimeUnit unit, CandidateFilter parent) {
        Runnable decoratedRun = ErrorHandler.wrap(run);

        ScheduledRunnable sr = new ScheduledRunnable(decoratedRun, parent);
        // With a parent, the task is registered first. If the parent refuses, it is returned
        // without ever being submitted.
        if (parent != null) {
            if (!parent.canSplit(sr)) {
                return sr;
            }
        }

        Future<?> f;
        try {
            // A delay of zero or less runs as soon as a thread is free.
            if (delay <= 0L) {
                f = executor.submit((Callable<Object>) sr);
            } else {
                f = executor.schedule((Callable<Object>) sr, delay, unit);
            }
            sr.setFuture(f);
        } catch (RejectedExecutionException ex) {
            // A rejected task is removed from the parent again. The error is reported, not thrown,
            // and sr is returned with no future set.
            if (parent != null) {
                parent.canMerge(sr);
            }
            ErrorHandler.handle(ex);
        }

        return sr;
    }

    /**
     * This path does not check cancelled. After shutdown the executor rejects the task and the
     * disposed handle is returned.
     */
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        ThreadedFutureTask task = new ThreadedFutureTask(ErrorHandler.wrap(run));

        try {
            Future<?> f;
            if (delay <= 0L) {
                f = executor.submit(task);
            } else {
                f = executor.schedule(task, delay, unit);
            }

            task.setFuture(f);
        } catch (RejectedExecutionException ex) {
            ErrorHandler.handle(ex);
            return EmptyDisposable.INSTANCE;
        }

        return task;
    }



    /**
     * Unlike cancel, tasks already submitted still run to completion.
     */
    public void shutdown() {
        if (!cancelled) {
            cancelled = true;
            executor.shutdown();
        }
    }
}
