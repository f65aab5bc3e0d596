package unnamed;

import kotlin.coroutines.CoroutineContext;

/**
 * Attached by ErrorReporter to an uncaught coroutine exception as a suppressed exception, so the
 * report names the coroutine context the failure came from; it carries no stack trace of its own.
 */
public final class ContextDetailException extends RuntimeException {
    public final transient CoroutineContext context;

    public ContextDetailException(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public String getLocalizedMessage() {
        return String.valueOf(context);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
