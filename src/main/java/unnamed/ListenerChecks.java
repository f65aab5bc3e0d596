package unnamed;

/**
 * Checks made on a listener list entry before it is called.
 */
public final class ListenerChecks {
    private ListenerChecks() {
    }

    /** Fails with a NullPointerException for a null entry. */
    public static void check(Object listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
    }
}
