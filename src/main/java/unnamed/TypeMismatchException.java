/*
 * ClassCastException subtype that carries only a message, so existing ClassCastException catch
 * blocks also catch it.
 */
package unnamed;

public class TypeMismatchException extends ClassCastException {

    public TypeMismatchException(String message) {
        super(message);
    }
}
