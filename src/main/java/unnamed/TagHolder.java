/*
 * Wraps one publicly assignable object reference, with no behavior of its own.
 */
package unnamed;

public class TagHolder {
    public Object value;
}
