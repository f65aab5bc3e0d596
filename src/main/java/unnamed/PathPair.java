/*
 * Holds two list references that cannot be reassigned after construction.
 */
package unnamed;

import java.util.List;

public class PathPair {
    public final List first;
    public final List second;

    public PathPair(List f, List s) {
        first = f;
        second = s;
    }
}
