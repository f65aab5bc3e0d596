/*
 * Implements WorkManager's TaskExecutor. Main-thread work is posted to a Handler on the main
 * Looper, while task-thread work is queued on a SerialExecutor that wraps the given background
 * executor.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.SerialExecutorImpl;
import androidx.work.impl.utils.taskexecutor.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements TaskExecutor {
    /**
     * Bound to the main Looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Executor mainExecutor;
    public final SerialExecutor serialExecutor;

    public MainThreadExecutor(Executor backgroundExecutor) {
        mainExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                // Always enqueues through the Handler, so even calls made on the main thread run
                // later, not inline.
                postToMain(command);
            }
        };

        // Work from executeOnTaskThread runs through SerialExecutor on backgroundExecutor, never on
        // the main thread.
        serialExecutor = new SerialExecutorImpl(backgroundExecutor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainExecutor;
    }

    @Override
    public void executeOnTaskThread(Runnable runnable) {
        serialExecutor.execute(runnable);
    }

    @Override
    public SerialExecutor getSerialTaskExecutor() {
        return serialExecutor;
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

}
