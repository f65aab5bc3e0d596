package unnamed;

/**
 * Both methods take a path and whether it is closed, and return an ReshapeMatrix.
 */
public interface Adjustable extends Solver {
    ReshapeMatrix adjust(ReshapeMatrix path, boolean closed);
    ReshapeMatrix adjustAll(ReshapeMatrix path, boolean closed);
}
