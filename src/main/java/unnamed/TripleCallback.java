/*
 * A Kotlin function type whose single method, apply, takes three objects and returns one.
 */
package unnamed;
import kotlin.Function;

public interface TripleCallback extends Function {
    Object apply(Object object, Object object2, Object object3);
}
