/*
 * A checked exception with no fields and no constructors of its own beyond the default one.
 */
package unnamed;

public class AppException extends Exception {
}
