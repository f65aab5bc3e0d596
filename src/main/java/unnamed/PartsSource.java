/*
 * Yields a shape's parts and its rings as two raw Iterables.
 */
package unnamed;

public interface PartsSource {
    Iterable iterateParts();

    Iterable iterateRings();
}
