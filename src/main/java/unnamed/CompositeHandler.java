package unnamed;
import kotlin.Function;

/**
 * Adds nothing beyond Function; it only marks the type.
 */
public interface CompositeHandler extends Function {
}
