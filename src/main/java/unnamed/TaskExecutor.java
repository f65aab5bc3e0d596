/*
 * Runs submitted tasks on a fixed-size pool of daemon threads at one step below normal priority.
 * execute turns rejection into a false return instead of an exception, and shutdown stops
 * accepting tasks, then blocks until queued ones finish. The listener passed in is stored in
 * callback.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TaskExecutor{
    public final ExecutorService executor;
    public final TaskListener callback;

    public TaskExecutor(int threadCount, TaskListener callback) {
        this.callback = callback;
        this.executor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable run) {
                // Every pool thread has the same name; as daemons they do not keep the process
                // alive on their own.
                final Thread thread = new Thread(run, "VtmAsyncExecutor");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
    }

    /**
     * Shuts down the executor and waits until all tasks are finished.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            // Waits without a practical time limit; an interrupt during the wait is rethrown as an
            // unchecked exception.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            throw new RuntimeException("Couldn't shutdown loading thread");
        }
    }

    public boolean execute(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (final RejectedExecutionException e) {
            return false;
        }
    }

}
