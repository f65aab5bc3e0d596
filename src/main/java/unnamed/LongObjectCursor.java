/*
 * Holds one entry's index, long key and value; toString prints all three.
 */
package unnamed;

public final class LongObjectCursor {
    public int index;
    public long key;
    public Object value;

    @Override
    public String toString() {
        return "[cursor, index: " + this.index + ", key: " + this.key + ", value: " + this.value + "]";
    }
}
