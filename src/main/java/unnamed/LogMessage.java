package unnamed;

/**
 * The message of a Logger4 call, given with its LogTag.
 */
public final class LogMessage {
}
