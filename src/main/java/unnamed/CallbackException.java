package unnamed;

/**
 * Wraps an exception thrown by non-Glide code.
 */
public final class CallbackException extends RuntimeException {
  /**
   * Unchecked, so the cause can be rethrown without declaring it; getCause() returns it.
   */
  public CallbackException(Throwable cause) {
    super("Unexpected exception thrown by non-Glide code", cause);
  }
}
