package unnamed;

/**
 * A linear solver: accept takes the system matrix A (false when it can't be used, e.g. singular),
 * apply solves A·X = B for X. isReady says whether accept overwrites A, isIterative whether apply
 * overwrites B.
 */
public interface Clipper {
    boolean accept(Element2 a);

    void apply(Element2 b, Element2 x);

    boolean isReady();

    boolean isIterative();
}
