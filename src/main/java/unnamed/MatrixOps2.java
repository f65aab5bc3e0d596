package unnamed;

/** Picks linear solvers. */
public final class MatrixOps2 {
    private MatrixOps2() {
    }

    /** A least-squares solver for systems of about rows × cols (QR by Householder reflections). */
    public static Clipper createSolver(int rows, int cols) {
        return new DenseLeastSquares();
    }
}
