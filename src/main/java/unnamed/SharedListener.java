/*
 * Names a long-valued HPPC LongCollection type that adds no members of its own.
 */
package unnamed;
import com.carrotsearch.hppc.LongCollection;

public interface SharedListener extends LongCollection {
}
