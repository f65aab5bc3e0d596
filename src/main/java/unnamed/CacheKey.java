/*
 * Immutable cache key that pairs a SubFileParameter with a long sequence number. The hash is
 * computed once in the constructor and hashCode returns it. equals compares the key with a
 * null-safe equals and the sequence by value.
 */
package unnamed;

public class CacheKey
{
    public final SubFileParameter key;
    public final long sequence;
    public final int hash;

    public CacheKey(SubFileParameter key, long layer) {
        this.key = key;
        this.sequence = layer;
        // The hash is fixed here, so it reflects key.hashCode() as it was when the key was built.
        this.hash =  computeHash();
    }


    public final int computeHash(){
        int result = 7;
        result = 31 * result + (key == null ? 0 : key.hashCode());
        // Folds the 64-bit sequence into 32 bits by XOR-ing its high and low halves, as
        // Long.hashCode does.
        result = 31 * result + (int) (sequence ^ (sequence >>> 32));
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CacheKey)) return false;

        CacheKey other = (CacheKey) obj;
        // When both keys are null the check falls through, so two null-key instances are equal if
        // their sequences match.
        if (key == null && other.key != null) return false;
        if (key != null && !key.equals(other.key)) return false;

        return sequence == other.sequence;
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
