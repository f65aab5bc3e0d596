/*
 * Single-method predicate that tests one KeyValuePair and returns a boolean.
 */
package unnamed;

public interface FilterCallback {
    boolean test(KeyValuePair keyValuePair);
}
