package unnamed;

/**
 * A linear solver: accept takes the system matrix A (false when it can't be used, e.g. singular),
 * apply solves A·X = B for X. isReady says whether accept overwrites A, isIterative whether apply
 * overwrites B.
 */
public interface Clipper {
    boolean accept(ReshapeMatrix a);

    void apply(ReshapeMatrix b, ReshapeMatrix x);

    boolean isReady();

    boolean isIterative();
}
