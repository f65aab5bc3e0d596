package unnamed;

/**
 * Single-method callback that delivers a TrackerReset result.
 */
public interface TrackerResetListener {

    /**
     * Receives a {@link TrackerReset} value.
     */
    void onResult(final TrackerReset reason);
}
