package unnamed;

import java.util.concurrent.Executor;

public abstract class DispatcherFactory {
    /**
     * Each call wraps the executor in a new dispatcher.
     */
    public static ContinuationDispatcher createDispatcher(Executor executor) {
        return new ExecutorDispatcher(executor);
    }
}
