/*
 * Declares a coroutine context element that is told of failures through onFailure, which may throw
 * reflection exceptions; DEFAULT refers to the single shared DefaultErrorListener key instance.
 */
package unnamed;
import kotlin.coroutines.CoroutineContext;

import java.lang.reflect.InvocationTargetException;

public interface ErrorListener extends CoroutineContext.Element {
    DefaultErrorListener DEFAULT = DefaultErrorListener.INSTANCE;

    void onFailure(CoroutineContext context, Throwable throwable) throws IllegalAccessException, InvocationTargetException;

    final class DefaultErrorListener implements CoroutineContext.Key {
        public static final DefaultErrorListener INSTANCE = new DefaultErrorListener();
    }
}
