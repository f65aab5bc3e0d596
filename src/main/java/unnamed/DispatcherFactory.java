/*
 * Wraps an Executor as a coroutine dispatcher through ExecutorsKt.from, the Java-facing
 * asCoroutineDispatcher.
 */
package unnamed;

import java.util.concurrent.Executor;

public abstract class DispatcherFactory {
    public static kotlinx.coroutines.CoroutineDispatcher createDispatcher(Executor executor) {
        return kotlinx.coroutines.ExecutorsKt.from(executor);
    }
}
