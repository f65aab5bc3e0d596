package unnamed;
import kotlin.Function;

/**
 * Marker interface: adds no members to Function.
 */
public interface Selectable extends Function {
}
