package unnamed;

import com.carrotsearch.hppc.BoundedProportionalArraySizingStrategy;

/**
 * The default growth policy of LongArrayList: hppc's bounded proportional sizing (grow by a ratio
 * of the current length, within a minimum and maximum step) gives the new array length.
 */
public class ArrayGrowth implements IndexMapper {
    public final BoundedProportionalArraySizingStrategy strategy = new BoundedProportionalArraySizingStrategy();

    @Override
    public int apply(int currentLength, int elementsCount, int expectedAdditions) {
        return strategy.grow(currentLength, elementsCount, expectedAdditions);
    }
}
