/*
 * Returns source only if its exact runtime class is targetClass, so instances of a subclass give
 * null.
 */
package unnamed;

public abstract class CastUtil {
    public static Object castOrNull(Object source, Class<?> targetClass) {
        if (source == null) {
            return null;
        }

        return source.getClass() != targetClass ? null : source;
    }
}
