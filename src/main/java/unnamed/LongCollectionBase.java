package unnamed;

import java.util.Arrays;

/** Base for the long collections: prints the values like Arrays.toString, for example "[1, 2]". */
public abstract class LongCollectionBase implements LongCollection {
    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
