/*
 * Single-method predicate over a long time and an arbitrary value.
 */
package unnamed;

public interface TimedFilter {
    boolean test(long time, Object value);
}
