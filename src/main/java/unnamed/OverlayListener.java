package unnamed;
import kotlin.Function;

/**
 * Adds no members to Function; it only narrows the type.
 */
public interface OverlayListener extends Function {
}
