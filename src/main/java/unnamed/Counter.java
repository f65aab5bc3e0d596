/*
 * Contract for an object exposing an int count and a reset operation.
 */
package unnamed;

public interface Counter {
    void reset();

    int getCount();
}
