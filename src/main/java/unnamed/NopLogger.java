/*
 * Implements an SLF4J logger that throws away every message. Each logging overload has an empty
 * body, every isXxxEnabled check returns false, and the name is "NOP". MarkerIgnoringBase sends
 * the marker variants to these overloads, so marked calls are discarded too. A single shared
 * INSTANCE is provided, so callers need not create their own.
 */
package unnamed;

public class NopLogger extends org.slf4j.helpers.MarkerIgnoringBase {

    /**
     * The class holds no state, so one object can serve every caller.
     */
    public static final NopLogger INSTANCE = new NopLogger();

    @Override
    public final void debug(String msg, Object fmt, Object arg) {
    }

    @Override
    public final void trace(String message) {
    }

    @Override
    public final void info(String message, Object... args) {
    }

    @Override
    public final void warn(String message, Object... args) {
    }

    @Override
    public final void error(String message, Object... args) {
    }

    @Override
    public final void debug(String message, Throwable t) {
    }

    @Override
    public String getName() {
        // This is the only member that is not final, so it is the only one a subclass could
        // change.
        return "NOP";
    }

    @Override
    public final void error(String message, Throwable t) {
    }

    @Override
    public final void info(String s) {
    }

    @Override
    public final void trace(String message, Object o1, Object o2) {
    }

    @Override
    public final void debug(String message, Object o) {
    }

    @Override
    public final void warn(String message, Object o) {
    }

    @Override
    public final void warn(String message) {
    }

    @Override
    public final void error(String message) {
    }

    @Override
    public final void trace(String message, Object... objects) {
    }

    /**
     * Because each level reports false, callers that test the level before formatting can skip
     * building the message at all.
     */
    @Override
    public final boolean isTraceEnabled() {
        return false;
    }

    @Override
    public final boolean isDebugEnabled() {
        return false;
    }

    @Override
    public final boolean isInfoEnabled() {
        return false;
    }

    @Override
    public final boolean isWarnEnabled() {
        return false;
    }

    @Override
    public final boolean isErrorEnabled() {
        return false;
    }

    @Override
    public final void trace(String message, Object o) {
    }

    @Override
    public final void trace(String message, Throwable t) {
    }

    @Override
    public final void debug(String message) {
    }

    @Override
    public final void debug(String message, Object... args) {
    }

    @Override
    public final void info(String message, Object o) {
    }

    @Override
    public final void info(String message, Object o1, Object o2) {
    }

    @Override
    public final void info(String message, Throwable t) {
    }

    @Override
    public final void warn(String message, Object o1, Object o2) {
    }

    @Override
    public final void warn(String message, Throwable t) {
    }

    @Override
    public final void error(String message, Object o) {
    }

    @Override
    public final void error(String message, Object o1, Object o2) {
    }
}
