package unnamed;

/**
 * Internal consistency checks of the geometry code; a failed check is a programming error.
 */
public final class GeometryAssert {
    private GeometryAssert() {
    }

    public static void check(boolean condition) {
        check(condition, null);
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message == null ? "check failed" : message);
        }
    }
}
