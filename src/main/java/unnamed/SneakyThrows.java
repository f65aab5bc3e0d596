/*
 * Rethrows any throwable, checked ones included, without declaring it; the cast in sneakyThrow is
 * erased, so the original exception propagates unchanged.
 */
package unnamed;

public abstract class SneakyThrows {
    public static void rethrow(Exception e) {
        rethrowUnchecked(e);
    }

    public static void rethrowUnchecked(Throwable throwable) {
        try {
            throw throwable;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
