/*
 * Records SLF4J logging calls as events in a caller-supplied queue. Each overridden level method
 * picks a helper by argument shape: logPair, logSingle, logVarargs or logThrowable. The helpers
 * normalise the arguments and split off a trailing Throwable where their shape allows one. All of
 * them funnel into enqueue, the only place an event is built and added. Every override passes a
 * null marker.
 */
package unnamed;

import java.util.Queue;

import org.slf4j.Marker;
import org.slf4j.event.EventRecodingLogger;
import org.slf4j.event.Level;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.SubstituteLogger;

/**
 * Each logging call becomes a SubstituteLoggingEvent added to the shared queue. Nothing is written through
 * the delegate here; the delegate is only stored on each event.
 */
public class QueuedLogger extends EventRecodingLogger {
    public SubstituteLogger delegate;
    public String name;
    public Queue events;

    public QueuedLogger(SubstituteLogger delegate, Queue events) {
        super(delegate, events);
        this.delegate = delegate;
        // The name is read once here, and getName returns this cached value rather than asking the
        // delegate again.
        this.name = delegate.getName();
        this.events = events;
    }

    @Override
    public void trace(String msg, Object arg1, Object arg2) {
        logPair(Level.TRACE, null, msg, arg1, arg2);
    }

    @Override
    public void trace(String message) {
        logThrowable(Level.TRACE, null, message, null);
    }

    @Override
    public void warn(String msg, Object... arguments) {
        logVarargs(Level.WARN, null, msg, arguments);
    }

    @Override
    public void error(String msg, Object... arguments) {
        logVarargs(Level.ERROR, null, msg, arguments);
    }

    @Override
    public void debug(String msg, Object... arguments) {
        logVarargs(Level.DEBUG, null, msg, arguments);
    }

    @Override
    public void warn(String message, Throwable t) {
        logThrowable(Level.WARN, null, message, t);
    }

    public final void enqueue(Level level, Marker marker, String msg, Object[] arguments, Throwable throwable) {
        SubstituteLoggingEvent event = new SubstituteLoggingEvent();
        // The timestamp and thread name are taken when the logging call is made, so they record
        // the calling thread and the wall-clock time of the call.
        event.setTimeStamp(System.currentTimeMillis());
        event.setLevel(level);
        event.setLogger(delegate);
        event.setLoggerName(name);
        event.setMarker(marker);
        event.setMessage(msg);
        event.setThreadName(Thread.currentThread().getName());
        event.setArgumentArray(arguments);
        event.setThrowable(throwable);
        // The queue is the one passed to the constructor, so whether concurrent adds are safe
        // depends on that Queue implementation.
        events.add(event);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void error(String message, Throwable t) {
        logThrowable(Level.ERROR, null, message, t);
    }

    @Override
    public void info(String msg) {
        logThrowable(Level.INFO, null, msg, null);
    }

    @Override
    public void debug(String msg, Object arg1, Object arg2) {
        logPair(Level.DEBUG, null, msg, arg1, arg2);
    }

    public final void logPair(Level level, Marker marker, String msg, Object arg1, Object arg2) {
        // A Throwable in the last slot is treated as the exception, not as a format argument. For
        // example, debug("x {}", 5, ex) enqueues arguments [5] with throwable ex, while debug("x
        // {} {}", 5, 6) enqueues [5, 6] with no throwable.
        if (arg2 instanceof Throwable) {
            enqueue(level, marker, msg, new Object[]{arg1}, (Throwable) arg2);
        } else {
            enqueue(level, marker, msg, new Object[]{arg1, arg2}, null);
        }
    }

    /**
     * The same convention applies to varargs. MessageFormatter finds the throwable and produces the
     * trimmed array.
     */
    public final void logVarargs(Level level, Marker marker, String msg, Object[] arguments) {
        // For example, warn("a {}", 1, ex) enqueues arguments trimmed to [1] with throwable ex.
        Throwable throwable = MessageFormatter.getThrowableCandidate(arguments);
        if (throwable != null) {
            enqueue(level, marker, msg, MessageFormatter.trimmedCopy(arguments), throwable);
        } else {
            enqueue(level, marker, msg, arguments, null);
        }
    }

    @Override
    public void info(String msg, Object arg) {
        logSingle(Level.INFO, null, msg, arg);
    }

    @Override
    public void warn(String msg, Object arg) {
        logSingle(Level.WARN, null, msg, arg);
    }

    public final void logThrowable(Level level, Marker marker, String msg, Throwable throwable) {
        // Message-only and message-plus-throwable calls store a null argument array, not an empty
        // one.
        enqueue(level, marker, msg, null, throwable);
    }

    @Override
    public void warn(String msg) {
        logThrowable(Level.WARN, null, msg, null);
    }

    @Override
    public void error(String msg) {
        logThrowable(Level.ERROR, null, msg, null);
    }

    @Override
    public void info(String msg, Object... arguments) {
        logVarargs(Level.INFO, null, msg, arguments);
    }

    public final void logSingle(Level level, Marker marker, String msg, Object arg) {
        // A single argument is never checked for Throwable, so info("x {}", ex) keeps ex as a
        // format argument and leaves the event's throwable null.
        enqueue(level, marker, msg, new Object[]{arg}, null);
    }
}
