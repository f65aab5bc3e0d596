package unnamed;
import kotlin.Function;

/**
 * Declares no members of its own; everything comes from Function.
 */
public interface TileProvider2 extends Function {
}
