package unnamed;

/**
 * Extends iy2 with a single getArity query.
 */
public interface ArityCallback extends iy2 {
    int getArity();
}
