package unnamed;

import java.util.List;
import java.util.ServiceLoader;

public abstract class ErrorReporter {
	/**
	 * handlers are loaded once, when the class initializes
	 */
	public static final List<ErrorListener> handlers = fu5.q(du5.c(ServiceLoader.load(ErrorListener.class, ErrorListener.class.getClassLoader()).iterator()));

	public static final void report(op1 ctx, Throwable e) {
		// every handler runs even if an earlier one throws; its error, merged with e, goes to the
		// thread's uncaught handler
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
			ak5.a companion = ak5.a;
			ExceptionUtils.attach(e, new ContextDetailException(ctx));
			ak5.a(jn6.a);
		} catch (Throwable attachError) {
			ak5.a companion = ak5.a;
			ak5.a(ResultBuilder.failure(attachError));
		}

		// e always reaches the uncaught handler, after the context is attached when that succeeds
		current.getUncaughtExceptionHandler().uncaughtException(current, e);
	}
}
