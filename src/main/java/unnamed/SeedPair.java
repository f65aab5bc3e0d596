package unnamed;

/**
 * The two items that start the two groups of a split.
 */
public final class SeedPair {
    public final Object first;
    public final Object second;

    public SeedPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object first() {
        return first;
    }

    public Object second() {
        return second;
    }
}
