package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleScheduler extends cr5
{
    public static final wp5 SINGLE_THREAD_FACTORY;
    public static final ScheduledExecutorService SHUTDOWN_EXECUTOR = Executors.newScheduledThreadPool(0);
    public final AtomicReference<ScheduledExecutorService> executor;
    public final ThreadFactory threadFactory;

    public SingleScheduler() {
        this(SingleScheduler.SINGLE_THREAD_FACTORY);
    }

    public SingleScheduler(final ThreadFactory threadFactory) {
        this.executor = new AtomicReference<ScheduledExecutorService>();
        this.threadFactory = threadFactory;
        this.executor.lazySet(createScheduledExecutor(threadFactory));
    }

    public static ScheduledExecutorService createScheduledExecutor(final ThreadFactory threadFactory) {
        return fr5.a(threadFactory);
    }

    @Override
    public cr5.b b() {
        // Every worker shares this scheduler's executor.
        return new ScheduledWorker(this.executor.get());
    }

    @Override
    public d02 d(final Runnable runnable, final long n, final TimeUnit timeUnit) {
        final ar5 runnableScheduledFuture = new ar5(vp5.n(runnable));
        try {
            ScheduledExecutorService scheduledExecutorService;
            Future result;
            // A zero or negative delay is submitted at once instead of scheduled.
            if (n <= 0L) {
                scheduledExecutorService = this.executor.get();
                result = scheduledExecutorService.submit(runnableScheduledFuture);
            }
            else {
                scheduledExecutorService = this.executor.get();
                result = scheduledExecutorService.schedule(runnableScheduledFuture, n, timeUnit);
            }
            runnableScheduledFuture.c(result);
            return runnableScheduledFuture;
        }
        catch (final RejectedExecutionException ex) {
            vp5.l(ex);
            return u42.INSTANCE;
        }
    }

    static {
        SHUTDOWN_EXECUTOR.shutdown();
        // The priority comes from the rx2.single-priority system property, clamped to 1..10. A
        // value of 0 becomes 1, 15 becomes 10, and an absent property gives 5.
        final int intValue = Integer.getInteger("rx2.single-priority", 5);
        final int priority = Math.max(1, Math.min(10, intValue));
        SINGLE_THREAD_FACTORY = new wp5("RxSingleScheduler", priority, true);
    }

    public static final class ScheduledWorker extends cr5.b
    {
        public final ScheduledExecutorService executor;
        /**
         * Volatile because scheduling and disposal may run on different threads.
         */
        public volatile boolean disposed;
        public final xl1 tasks;

        public ScheduledWorker(final ScheduledExecutorService executor) {
            this.executor = executor;
            this.tasks = new xl1();
        }

        @Override
        public d02 d(final Runnable runnable, final long n, final TimeUnit timeUnit) {
            // After disposal nothing is queued, and u42.INSTANCE is returned.
            if (this.disposed) {
                return u42.INSTANCE;
            }
            final Runnable p2 = vp5.n(runnable);
            final br5 runnableScheduledFuture = new br5(p2, this.tasks);
            // Registered in tasks before submitting, so disposal reaches it even before it starts.
            this.tasks.c(runnableScheduledFuture);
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
                runnableScheduledFuture.c(result);
                return runnableScheduledFuture;
            }
            catch (final RejectedExecutionException ex) {
                // A rejected submission disposes the whole worker, so later calls return at once.
                this.a();
                vp5.l(ex);
                return u42.INSTANCE;
            }
        }

        @Override
        public void a() {
            // Calls after the first do nothing.
            if (!this.disposed) {
                this.disposed = true;
                this.tasks.a();
            }
        }

        @Override
        public boolean b() {
            return this.disposed;
        }
    }
}
