package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements ExecutorProvider{
    /**
     * Bound to the main looper, so posted runnables run on the main thread whatever thread posts
     * them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Executor mainExecutor;
    public final SerialExecutor serialExecutor;

    public MainThreadExecutor(Executor backgroundExecutor) {
        mainExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                postToMain(command);
            }
        };

        // Work from executeSerially runs through SerialExecutor on backgroundExecutor, never on
        // the main thread.
        serialExecutor = new SerialExecutor(backgroundExecutor);
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    @Override
    public void executeSerially(Runnable runnable) {
        serialExecutor.execute(runnable);
    }

    @Override
    public SerialExecutor getSerialExecutor() {
        return serialExecutor;
    }

    /**
     * Always queues, even from the main thread.
     */
    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

}
