/*
 * Passes a failure to every ErrorListener found through ServiceLoader, then to the current
 * thread's uncaught-exception handler with the context attached as a suppressed exception.
 */
package unnamed;

import kotlin.ExceptionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.sequences.SequencesKt;

import java.util.List;
import java.util.ServiceLoader;

public abstract class ErrorReporter {
	public static final List<ErrorListener> handlers = SequencesKt.toList(SequencesKt.asSequence(ServiceLoader.load(ErrorListener.class, ErrorListener.class.getClassLoader()).iterator()));

	public static final void report(CoroutineContext ctx, Throwable e) {
		for (ErrorListener h : handlers) {
			try {
				h.onFailure(ctx, e);
			} catch (Throwable handlerError) {
				Thread thread = Thread.currentThread();
				thread.getUncaughtExceptionHandler().uncaughtException(thread, ExceptionHandlers.mergeExceptions(e, handlerError));
			}
		}

		Thread current = Thread.currentThread();

		try {
			ExceptionsKt.addSuppressed(e, new ContextDetailException(ctx));
		} catch (Throwable attachError) {
		}

		current.getUncaughtExceptionHandler().uncaughtException(current, e);
	}
}
