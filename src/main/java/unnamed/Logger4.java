/*
 * A logging contract with error, warning, info and debug levels, each taking a tag, a message and
 * a throwable. The nested helpers emulate default arguments: a bit mask marks which arguments the
 * caller left out, and those are passed to the matching logger method as null.
 */
package unnamed;

public interface Logger4 {
    void e(LogTag logTag, LogMessage logMessage, Throwable th);

    void w(LogTag logTag, LogMessage logMessage, Throwable th);

    void i(LogTag logTag, LogMessage logMessage, Throwable th);

    void d(LogTag logTag, LogMessage logMessage, Throwable th);

    public static abstract class LoggerDefaults {
        /**
         * Mask bit value 1 drops the tag and bit value 4 drops the throwable; the message is
         * always passed. With mask 5 the logger receives (null, message, null). A non-null obj
         * marks a super call, which is rejected with UnsupportedOperationException.
         */
        public static void errorWithDefaults(Logger4 logger, LogTag logTag, LogMessage logMessage, Throwable th, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: e");
            }
            logger.e((mask & 1) != 0 ? null : logTag, logMessage, (mask & 4) != 0 ? null : th);
        }

        /**
         * Uses the same mask and obj handling as errorWithDefaults, routed to w.
         */
        public static void warnWithDefaults(Logger4 logger, LogTag logTag, LogMessage logMessage, Throwable th, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: w");
            }
            logger.w((mask & 1) != 0 ? null : logTag, logMessage, (mask & 4) != 0 ? null : th);
        }

        /**
         * Uses the same mask and obj handling as errorWithDefaults, routed to i.
         */
        public static void infoWithDefaults(Logger4 logger, LogTag logTag, LogMessage logMessage, Throwable th, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: i");
            }
            logger.i((mask & 1) != 0 ? null : logTag, logMessage, (mask & 4) != 0 ? null : th);
        }

        /**
         * Uses the same mask and obj handling as errorWithDefaults, routed to d.
         */
        public static void debugWithDefaults(Logger4 logger, LogTag logTag, LogMessage logMessage, Throwable th, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: d");
            }
            logger.d((mask & 1) != 0 ? null : logTag, logMessage, (mask & 4) != 0 ? null : th);
        }
    }
}
