/*
 * Unchecked Error carrying a message together with its underlying cause.
 */
package unnamed;

public final class ChainedError extends Error {
    public ChainedError(String message, Throwable cause) {
        super(message, cause);
    }
}
