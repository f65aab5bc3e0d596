package unnamed;
import kotlin.Function;

/**
 * Extends Function with a single getArity query.
 */
public interface ArityCallback extends Function {
    int getArity();
}
