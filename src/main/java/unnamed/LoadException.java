/*
 * Checked exception with only a no-argument constructor, so it carries no message.
 */
package unnamed;

public class LoadException extends Exception {
    public LoadException() {
    }
}
