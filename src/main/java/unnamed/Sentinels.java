/*
 * Three distinct Symbol instances, each a single shared object, marking a null value, a
 * not-yet-set state and a finished state.
 */
package unnamed;
import kotlinx.coroutines.internal.Symbol;

public abstract class Sentinels {
	public static final Symbol NULL_SENTINEL = new Symbol("NULL");
	public static final Symbol UNINITIALIZED_SENTINEL = new Symbol("UNINITIALIZED");
	public static final Symbol DONE_SENTINEL = new Symbol("DONE");

}
