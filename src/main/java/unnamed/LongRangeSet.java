/*
 * An HPPC LongSet whose contains(long) is redeclared here for implementers.
 */
package unnamed;
import com.carrotsearch.hppc.LongSet;

public interface LongRangeSet extends LongSet {
    @Override
    boolean contains(long longValue);
}
