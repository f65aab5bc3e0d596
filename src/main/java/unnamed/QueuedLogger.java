package unnamed;

import java.util.Queue;

/**
 * Each logging call becomes a QueuedLogEvent added to the shared queue. Nothing is written through
 * the delegate here; the delegate is only stored on each event.
 */
public class QueuedLogger implements Logger5 {
    public DelegateLogger delegate;
    public String name;
    public Queue events;

    public QueuedLogger(DelegateLogger delegate, Queue events) {
        this.delegate = delegate;
        // The name is read from the delegate once, at construction.
        this.name = delegate.getName();
        this.events = events;
    }

    @Override
    public void trace(String msg, Object arg1, Object arg2) {
        logPair(LogLevel.DEBUG, null, msg, arg1, arg2);
    }

    @Override
    public void trace(String message) {
        logThrowable(LogLevel.ERROR, null, message, null);
    }

    @Override
    public void warn(String msg, Object... arguments) {
        logVarargs(LogLevel.WARN, null, msg, arguments);
    }

    @Override
    public void error(String msg, Object... arguments) {
        logVarargs(LogLevel.ERROR, null, msg, arguments);
    }

    @Override
    public void debug(String msg, Object... arguments) {
        logVarargs(LogLevel.DEBUG, null, msg, arguments);
    }

    @Override
    public void warnThrowable(String message, Throwable t) {
        logThrowable(LogLevel.WARN, null, message, t);
    }

    /**
     * Timestamp and thread name are taken here, on the calling thread. They reflect the original
     * call even if the queue is drained later.
     */
    public final void enqueue(LogLevel level, SerializableMarker marker, String msg, Object[] arguments, Throwable throwable) {
        QueuedLogEvent event = new QueuedLogEvent();
        event.setTimeStamp(System.currentTimeMillis());
        event.setLevel(level);
        event.setLogger(delegate);
        event.setLoggerName(name);
        event.setMarker(marker);
        event.setMessage(msg);
        event.setThreadName(Thread.currentThread().getName());
        event.setArgumentArray(arguments);
        event.setThrowable(throwable);
        events.add(event);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void errorThrowable(String message, Throwable t) {
        logThrowable(LogLevel.ERROR, null, message, t);
    }

    @Override
    public void info(String msg) {
        logThrowable(LogLevel.DEBUG, null, msg, null);
    }

    @Override
    public void debug(String msg, Object arg1, Object arg2) {
        logPair(LogLevel.ERROR, null, msg, arg1, arg2);
    }

    /**
     * A Throwable in the second argument becomes the event's throwable and is dropped from the
     * arguments. For example, ("x {}", a, ex) gives arguments [a] and throwable ex.
     */
    public final void logPair(LogLevel level, SerializableMarker marker, String msg, Object arg1, Object arg2) {
        if (arg2 instanceof Throwable) {
            enqueue(level, marker, msg, new Object[]{arg1}, (Throwable) arg2);
        } else {
            enqueue(level, marker, msg, new Object[]{arg1, arg2}, null);
        }
    }

    /**
     * The same convention applies to varargs. LogArguments finds the throwable and produces the
     * trimmed array.
     */
    public final void logVarargs(LogLevel level, SerializableMarker marker, String msg, Object[] arguments) {
        Throwable throwable = LogArguments.extractThrowable(arguments);
        if (throwable != null) {
            enqueue(level, marker, msg, LogArguments.trimmedCopy(arguments), throwable);
        } else {
            enqueue(level, marker, msg, arguments, null);
        }
    }

    @Override
    public void info(String msg, Object arg) {
        logSingle(LogLevel.DEBUG, null, msg, arg);
    }

    @Override
    public void warn(String msg, Object arg) {
        logSingle(LogLevel.ERROR, null, msg, arg);
    }

    public final void logThrowable(LogLevel level, SerializableMarker marker, String msg, Throwable throwable) {
        // These events carry a null argument array, not an empty one.
        enqueue(level, marker, msg, null, throwable);
    }

    @Override
    public void warn(String msg) {
        logThrowable(LogLevel.INFO, null, msg, null);
    }

    @Override
    public void error(String msg) {
        logThrowable(LogLevel.WARN, null, msg, null);
    }

    @Override
    public void info(String msg, Object... arguments) {
        logVarargs(LogLevel.INFO, null, msg, arguments);
    }

    public final void logSingle(LogLevel level, SerializableMarker marker, String msg, Object arg) {
        // The argument is wrapped as is, even when it is a Throwable. Unlike logPair, no
        // extraction happens.
        enqueue(level, marker, msg, new Object[]{arg}, null);
    }
}
