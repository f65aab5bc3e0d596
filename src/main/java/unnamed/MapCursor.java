package unnamed;

/**
 * Index, key and value of one map entry during iteration.
 */
public final class MapCursor {

    /**
     * All fields are public and mutable, and toString prints all three.
     */
    public int index;

    public int key;

    public long value;

    @Override
    public String toString() {
        return "[cursor, index: " + index + ", key: " + key + ", value: "
                + value + "]";
    }
}
