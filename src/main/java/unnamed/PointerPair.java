package unnamed;

/**
 * Two pointer ids, equal to another pair with the same ids in the same order.
 */
public class PointerPair {
    public final int first;
    public final int second;

    public PointerPair(Integer first, Integer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PointerPair)) return false;
        PointerPair other = (PointerPair) o;
        return first == other.first && second == other.second;
    }

    @Override
    public int hashCode() {
        return 31 * first + second;
    }
}
