/*
 * SessionException is an unchecked exception that carries no message or extra fields.
 */
package unnamed;

public class SessionException extends RuntimeException {
}
