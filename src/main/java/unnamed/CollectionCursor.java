/*
 * Mutable holder for a cursor's index, key and int value, with a readable toString.
 */
package unnamed;

public final class CollectionCursor {
    public int index;        // current cursor index
    public Object key;
    public int value;

    @Override
    public String toString() {
        return "[cursor, index: " + index + ", key: " + key + ", value: " + value + "]";
    }
}
