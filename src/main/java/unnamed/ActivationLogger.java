package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging helpers. The debug flag also echoes messages to stdout.
 */
public abstract class ActivationLogger {
    public static boolean debug = false;
    public static Logger log = null;
    public static final Level levelFine = Level.FINE;

    static {
        try {
            // Reads the system property. A thrown exception, such as a denied property read,
            // leaves debug false.
            debug = Boolean.getBoolean("javax.activation.debug");
        } catch (Throwable ex) {
            // ignore any exceptions
        }

        // Logger for the javax.activation package
        log = Logger.getLogger("javax.activation");
    }

    /**
     * Is logging is enabled?
     */
    public static boolean isLoggable() {
        // True when debug is set or the logger accepts FINE.
        return debug || log.isLoggable(levelFine);
    }

    /**
     * Log using standard Logger for javax.activation
     */
    public static void log(String msg) {
        // stdout output happens only in debug, while the logger call always runs and is filtered
        // by its own level.
        if (debug)
            System.out.println(msg);

        log.log(levelFine, msg);
    }


    /**
     * Log using standard Logger for javax.activation
     */

    public static void logWithException(String msg, Throwable thr) {
        if (debug)
            System.out.println(msg + "; Exception: " + thr);

        log.log(levelFine, msg, thr);
    }
}
