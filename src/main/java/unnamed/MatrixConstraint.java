package unnamed;

/**
 * Validation stores the matrix's dimensions before asking the solver. solveInPlace reads its
 * coefficients from those stored dimensions.
 */
public abstract class MatrixConstraint extends DimensionHolder {
    public AbstractLinearSolver solver;

    public MatrixConstraint(AbstractLinearSolver solver) {
        this.solver = solver;
    }

    public boolean validateAndCheck(DenseMatrix matrix) {
        setDimensions(matrix);
        return solver.decompose(matrix);
    }


    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isIterative() {
        return false;
    }

    /**
     * Refines each column of b in place: it forms the residual (stored matrix times column) minus
     * the matching column of a, solves for a correction and subtracts it. n is taken from a.height
     * and used as both row count and row stride, so all data is read as n-by-n row-major.
     */
    public void solveInPlace(DenseMatrix a, DenseMatrix b) {
        int n = a.height;
        if (n != b.height) {
            throw new IllegalArgumentException("bad shapes");
        }
        double[] adata = dimensions.data;
        double[] bdata = a.data;
        double[] xdata = b.data;
        double[] tmp = solver.getSolution();
        solver.getShape();

        // solve each column individually
        for (int i = 0; i < n; i++) {
            int bi = i;
            int xi = i;

            // setup vector rhs
            int ai = 0;
            for (int j = 0; j < n; j++) {
                // Element j of column i sits at i + j*n. The sum starts from the negated
                // right-hand side, so tmp ends up holding the residual.
                double sum = -bdata[bi + j * n];
                for (int k = 0; k < n; k++) {
                    sum += adata[ai + k] * xdata[xi + k * n];
                }
                tmp[j] = sum;
                ai += n;
            }

            // tmp is the solver's own buffer and is overwritten with the solution.
            solver.solve(tmp); // solve the system for this column

            // subtract the correction from this column of x
            for (int j = 0; j < n; j++) {
                xdata[xi + j * n] -= tmp[j];
            }
        }
    }

    @Override
    public boolean accept(ReshapeMatrix element) {
        return validateAndCheck((DenseMatrix) element);
    }
}
