/*
 * Closes a resource after other work, either letting a close failure propagate as it is or
 * attaching it as a suppressed exception to an earlier failure passed in as cause.
 */
package unnamed;

import java.io.Closeable;

public abstract class Closeables {

    public static final void closeSuppressing(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the close failure unwrapped, even a checked IOException, because the cast
            // in sneakyThrow is unchecked and erased.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
