/*
 * Contract for types that return a copy of themselves as Copyable2.
 */
package unnamed;

public interface Copyable2 {
    Copyable2 copy();
}
