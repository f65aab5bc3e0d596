package unnamed;

/**
 * Solver whose solve stores a rows×rows coefficient block from the model, which solveColumns then
 * applies to each right-hand side.
 */
public class DenseRegressionSolver extends RegressionSolver {
    public Matrix2 coefficients = new Matrix2(1, 1);
    public Matrix2 solution = new Matrix2(1, 1);

    public DenseRegressionSolver(ValueProvider provider, boolean symmetric) {
        super(provider, symmetric);
    }

    @Override
    public boolean accept(Element2 id) {
        return solve((Matrix2) id);
    }

    @Override
    public void solveInto(Element2 id, Element2 id1) {
        solveColumns((Matrix2) id, (Matrix2) id1);
    }

    @Override
    public boolean isReady() {
        return this.model.isInputModified();
    }

    @Override
    public boolean needsRefit() {
        return false;
    }

    @Override
    public boolean solve(Matrix2 matrix) {
        if (!super.solve(matrix)) {
            return false;
        }
        this.coefficients.reshape(matrix.rows, matrix.rows);
        this.model.extract(this.coefficients, false);
        return true;
    }

    /**
     * Solves one column of input at a time; output needs colCount rows, and input needs rowCount
     * rows and the same column count as output.
     */
    public void solveColumns(Matrix2 input, Matrix2 output) {
        if (output.rows != this.colCount) {
            throw new IllegalArgumentException("Unexpected dimensions for X");
        } else if (input.rows != this.rowCount || input.columns != output.columns) {
            throw new IllegalArgumentException("Unexpected dimensions for B");
        } else {
            int[] indices = this.model.getIndices();
            int nrhs = input.columns;
            for (int j = 0; j < nrhs; j++) {
                this.solution.reshape(this.rowCount, 1);
                // normalMatrix is reused as a rowCount×1 scratch vector holding column j.
                this.normalMatrix.reshape(this.rowCount, 1);
                for (int i = 0; i < this.rowCount; i++) {
                    this.normalMatrix.data[i] = input.get(i, j);
                }
                MatrixOps.multiply(this.coefficients, this.normalMatrix, this.solution);
                LinearAlgebra.solveTriangular(this.solutionVector.data, this.solution.data, this.rank);
                this.solution.reshape(this.colCount, 1, true);
                // entries past the rank are zero
                for (int i2 = this.rank; i2 < this.colCount; i2++) {
                    this.solution.data[i2] = 0.0d;
                }
                if (this.symmetric && this.rank < this.colCount) {
                    computeSolution(this.solution);
                }
                // Entries are scattered to the output rows named by the model's indices, not
                // written in order.
                for (int i3 = 0; i3 < this.colCount; i3++) {
                    output.set(indices[i3], j, this.solution.data[i3]);
                }
            }
        }
    }
}
