/*
 * Single-method callback that receives an int, so a lambda can implement it.
 */
package unnamed;

public interface IntApplier {
   void apply(int value);
}
