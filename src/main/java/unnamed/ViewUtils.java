/*
 * Holds a static reset method whose body does nothing.
 */
package unnamed;

public abstract class ViewUtils {

    public static void reset() {

    }
}
