/*
 * Holds three values in final fields with value-based equality, hashing and a parenthesized string
 * form.
 */
package unnamed;

import java.io.Serializable;

/**
 * A simple tuple of three values.
 */
public final class Triple<A, B, C> implements Serializable {

    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        super();
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final A getFirst() {
        return first;
    }

    public final B getSecond() {
        return second;
    }

    public final C getThird() {
        return third;
    }

    /**
     * Duplicate accessors that return the same fields as the getters.
     */
    public final A firstItem() {
        return first;
    }

    public final B secondItem() {
        return second;
    }

    public final C thirdItem() {
        return third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Each component is compared with Objects.equals, so null components compare equal. Type
        // arguments are not checked, since generics are erased at runtime.
        if (!(o instanceof Triple)) return false;
        Triple<?, ?, ?> triple = (Triple<?, ?, ?>) o;
        if (!java.util.Objects.equals(first, triple.first)) return false;
        if (!java.util.Objects.equals(second, triple.second)) return false;
        return java.util.Objects.equals(third, triple.third);
    }

    @Override
    public int hashCode() {
        // Combines the component hashes with factor 31, using 0 for null. Example: (null, null,
        // null) gives 0, and hashes 1, 2, 3 give (1·31 + 2)·31 + 3 = 1026.
        int result = (first == null) ? 0 : first.hashCode();
        result = 31 * result + ((second == null) ? 0 : second.hashCode());
        result = 31 * result + ((third == null) ? 0 : third.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
