/*
 * A single method that reports a count.
 */
package unnamed;

public interface Countable {
   int count();
}
