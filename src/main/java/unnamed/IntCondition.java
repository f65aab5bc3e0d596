/*
 * Predicate on int values, with shared instances for odd, positive, greater than one and equal to
 * one; DEFAULT is the same instance as ODD.
 */
package unnamed;

public interface IntCondition {
    boolean test(int v);

    IntCondition ODD = new Odd();
    IntCondition POSITIVE = new Positive();
    IntCondition GREATER_THAN_ONE = new GreaterThanOne();
    IntCondition EQUAL_ONE = new EqualsOne();

    IntCondition DEFAULT = ODD;

    class Odd implements IntCondition {
        @Override
        public boolean test(int v) {
            // Negative odd numbers give -1 here, so any nonzero remainder counts.
            return v % 2 != 0;
        }
    }

    class Positive implements IntCondition {
        @Override
        public boolean test(int v) {
            return v > 0;
        }
    }

    class GreaterThanOne implements IntCondition {
        @Override
        public boolean test(int v) {
            // Zero, negatives and 1 fail here, while POSITIVE accepts 1.
            return v > 1;
        }
    }

    class EqualsOne implements IntCondition {
        @Override
        public boolean test(int v) {
            return v == 1;
        }
    }
}
