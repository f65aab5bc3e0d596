package unnamed;

/** Picks linear solvers. */
public final class LinearSolverFactory {
    private LinearSolverFactory() {
    }

    /** A least-squares solver for systems of about rows × cols (QR by Householder reflections). */
    public static Clipper createSolver(int rows, int cols) {
        return new DenseLeastSquares();
    }
}
