/*
 * Adapts an Android Handler to the Executor interface, so submitted tasks are queued on the
 * handler and run on its looper's thread.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public abstract class ExecutorUtils {

    public static Executor createHandlerExecutor(Handler handler) {
        return new HandlerExecutor(handler);
    }

    public static class HandlerExecutor implements Executor {

        public final Handler handler;

        public HandlerExecutor(Handler handler) {
            this.handler = java.util.Objects.requireNonNull(handler);
        }

        @Override
        public void execute(Runnable runnable) {
            // Handler.post returns false when the looper is quitting, and that becomes a
            // RejectedExecutionException; a null runnable fails first with a NullPointerException.
            if (!handler.post(java.util.Objects.requireNonNull(runnable)))
                throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
