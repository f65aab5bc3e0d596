/*
 * Routes a coroutine failure to the ErrorListener stored in the context under
 * ErrorListener.DEFAULT, or to ErrorReporter when the context has none.
 */
package unnamed;

import kotlin.ExceptionsKt;
import kotlin.coroutines.CoroutineContext;

public abstract class ExceptionHandlers {
    public static final void handleCoroutineException(CoroutineContext context, Throwable exception) {
        ErrorListener handler;

        try {
            handler = (ErrorListener) context.get(ErrorListener.DEFAULT);
            if (handler != null) {
                handler.onFailure(context, exception);
                return;
            }
        } catch (Throwable handlerException) {
            // A listener that throws, or a context entry of the wrong type, is reported together
            // with the original failure through mergeExceptions.
            ErrorReporter.report(context, mergeExceptions(exception, handlerException));
            return;
        }

        ErrorReporter.report(context, exception);
    }

    public static final Throwable mergeExceptions(Throwable original, Throwable replacement) {
        // The same instance is returned as is; otherwise the handler's exception becomes the cause
        // and the original is attached as suppressed.
        if (original == replacement) {
            return original;
        } else {
            RuntimeException composite = new RuntimeException("Exception while trying to handle coroutine exception", replacement);
            ExceptionsKt.addSuppressed(composite, original);
            return composite;
        }
    }
}
