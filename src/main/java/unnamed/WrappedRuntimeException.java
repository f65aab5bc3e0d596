/*
 * Unchecked exception holding a message and an optional cause, both passed unchanged to
 * RuntimeException.
 */
package unnamed;

public class WrappedRuntimeException extends RuntimeException {
	
	public WrappedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WrappedRuntimeException(String message) {
		super(message);
	}

}
