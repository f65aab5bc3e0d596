/*
 * Unchecked exception type with no message, cause or state of its own.
 */
package unnamed;

public final class CancelledException extends RuntimeException {
}
