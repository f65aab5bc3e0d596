/*
 * Wraps a runnable so that, when run, it first lowers the current thread's priority to Android's
 * background level and then runs the wrapped task on that same thread.
 */
package unnamed;

import android.os.Process;

public class PriorityRunnable implements Runnable {
    public final ResourceThreadFactory threadFactory;
    public final Runnable runnable;

    public PriorityRunnable(ResourceThreadFactory threadFactory, Runnable runnable) {
        this.threadFactory = threadFactory;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        runnable.run();
    }
}
