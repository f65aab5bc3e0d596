/*
 * A scheduler backed by one scheduled executor, created in the constructor from a thread factory.
 * The default factory's priority comes from the "rx2.single-priority" system property.
 * scheduleDirect submits a wrapped runnable straight to that executor. createWorker returns
 * ScheduledWorkers that share the executor but keep their own task containers, so cancelling a
 * worker disposes only what it scheduled. An executor rejection is reported through ErrorHandler
 * and answered with EmptyDisposable.INSTANCE.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleScheduler extends Scheduler
{
    public static final NamedThreadFactory SINGLE_THREAD_FACTORY;
    /**
     * Shut down in the static block right after it is created.
     */
    public static final ScheduledExecutorService SHUTDOWN_EXECUTOR = Executors.newScheduledThreadPool(0);
    public final AtomicReference<ScheduledExecutorService> executor;
    public final ThreadFactory threadFactory;

    public SingleScheduler() {
        this(SingleScheduler.SINGLE_THREAD_FACTORY);
    }

    public SingleScheduler(final ThreadFactory threadFactory) {
        this.executor = new AtomicReference<ScheduledExecutorService>();
        this.threadFactory = threadFactory;
        // Stored with lazySet. The other methods read it with get().
        this.executor.lazySet(createScheduledExecutor(threadFactory));
    }

    public static ScheduledExecutorService createScheduledExecutor(final ThreadFactory threadFactory) {
        return SchedulerPoolFactory.createScheduledExecutor(threadFactory);
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new ScheduledWorker(this.executor.get());
    }

    @Override
    public Disposable scheduleDirect(final Runnable runnable, final long n, final TimeUnit timeUnit) {
        final ThreadedFutureTask runnableScheduledFuture = new ThreadedFutureTask(ErrorHandler.wrap(runnable));
        try {
            ScheduledExecutorService scheduledExecutorService;
            Future result;
            // A delay of zero or less submits at once instead of scheduling.
            if (n <= 0L) {
                scheduledExecutorService = this.executor.get();
                result = scheduledExecutorService.submit(runnableScheduledFuture);
            }
            else {
                scheduledExecutorService = this.executor.get();
                result = scheduledExecutorService.schedule(runnableScheduledFuture, n, timeUnit);
            }
            // The task keeps its future so that disposing the returned handle can reach the queued
            // or running work.
            runnableScheduledFuture.setFuture(result);
            return runnableScheduledFuture;
        }
        catch (final RejectedExecutionException ex) {
            ErrorHandler.onError(ex);
            return EmptyDisposable.INSTANCE;
        }
    }

    static {
        SHUTDOWN_EXECUTOR.shutdown();
        // Clamped to 1..10: a property of 15 gives 10, 0 gives 1, and an absent property gives 5.
        final int intValue = Integer.getInteger("rx2.single-priority", 5);
        final int priority = Math.max(1, Math.min(10, intValue));
        SINGLE_THREAD_FACTORY = new NamedThreadFactory("RxSingleScheduler", priority, true);
    }

    public static final class ScheduledWorker extends Scheduler.Worker
    {
        public final ScheduledExecutorService executor;
        public volatile boolean disposed;
        public final DisposableContainer tasks;

        public ScheduledWorker(final ScheduledExecutorService executor) {
            this.executor = executor;
            this.tasks = new DisposableContainer();
        }

        @Override
        public Disposable schedule(final Runnable runnable, final long n, final TimeUnit timeUnit) {
            // After disposal nothing is queued, and EmptyDisposable.INSTANCE is returned.
            if (this.disposed) {
                return EmptyDisposable.INSTANCE;
            }
            final Runnable p2 = ErrorHandler.wrap(runnable);
            // Each task is wrapped with this worker's container, so cancel() can dispose it while
            // it is queued or running.
            final ScheduledRunnable runnableScheduledFuture = new ScheduledRunnable(p2, this.tasks);
            this.tasks.canSplit(runnableScheduledFuture);
            try {
                ScheduledExecutorService scheduledExecutorService;
                Future result;
                if (n <= 0L) {
                    scheduledExecutorService = this.executor;
                    result = scheduledExecutorService.submit((Callable<Object>)runnableScheduledFuture);
                }
                else {
                    scheduledExecutorService = this.executor;
                    result = scheduledExecutorService.schedule((Callable<Object>)runnableScheduledFuture, n, timeUnit);
                }
                runnableScheduledFuture.setFuture(result);
                return runnableScheduledFuture;
            }
            catch (final RejectedExecutionException ex) {
                // A rejection cancels the whole worker and disposes every task it holds before the
                // error is reported.
                this.cancel();
                ErrorHandler.onError(ex);
                return EmptyDisposable.INSTANCE;
            }
        }

        @Override
        public void cancel() {
            // Only the first call disposes the tasks; later calls do nothing.
            if (!this.disposed) {
                this.disposed = true;
                this.tasks.dispose();
            }
        }

        @Override
        public boolean isCancelled() {
            return this.disposed;
        }
    }
}
