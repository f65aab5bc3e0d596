package unnamed;

/**
 * Discards every message. Use the shared INSTANCE, since the class keeps no state.
 */
public class NopLogger extends Logger2 {

    public static final NopLogger INSTANCE = new NopLogger();

    /**
     * The methods are final so a subclass cannot turn output back on. getName is the only override
     * left open.
     */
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
    public final void debugThrowable(String message, Throwable t) {
    }

    @Override
    public String getName() {
        return "NOP";
    }

    @Override
    public final void errorThrowable(String message, Throwable t) {
    }

    @Override
    public final void infoPlain(String s) {
    }

    @Override
    public final void tracePair(String message, Object o1, Object o2) {
    }

    @Override
    public final void debugSingle(String message, Object o) {
    }

    @Override
    public final void warnSingle(String message, Object o) {
    }

    @Override
    public final void warnPlain(String message) {
    }

    @Override
    public final void errorPlain(String message) {
    }

    @Override
    public final void traceArgs(String message, Object... objects) {
    }
}
