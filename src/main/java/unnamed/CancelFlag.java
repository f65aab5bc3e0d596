package unnamed;

/**
 * Raised when the user cancels a route calculation; the worker still finishes and its result is
 * then dropped.
 */
public class CancelFlag {
    public volatile boolean cancelled;
}
