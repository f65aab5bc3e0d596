package unnamed;

public class Pair2 {
    /** Pair's first element. */
    public final Object first;

    /** Pair's second element. */
    public final Object second;

    /**
     * Constructs a pair with the given elements.
     *
     */
    public Pair2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public static Pair2 create(Object first, Object second) {
        return new Pair2(first, second);
    }

    /** Two pairs are equal if both are pairs and contain equal elements. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair2)) {
            return false;
        }
        Pair2 p = (Pair2) o;
        return ObjectsCompat.equal(p.first, first) && ObjectsCompat.equal(p.second, second);
    }

    @Override
    public int hashCode() {
        // Null elements hash as 0. XOR gives (a, b) and (b, a) the same hash, which costs only
        // collisions.
        return ((first == null) ? 0 : first.hashCode()) ^ ((second == null) ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
