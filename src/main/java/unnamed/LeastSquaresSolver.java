/*
 * Solves a linear system one right-hand column at a time, using a factorization already held by
 * the LinearSystem, and writes each result into X in the row order given by the system's column
 * indices. solveInto copies one column into the reusable work vector and applies each of the first
 * rank stored rows with its weight. It then back-substitutes over those rank entries and
 * zero-fills the rest before scattering the rows into X. The work and inherited buffers are
 * reshaped and reused for every column.
 */
package unnamed;

public class LeastSquaresSolver extends RegressionSolver {
    public LinearSystem system;
    public DenseMatrix work = new DenseMatrix(1, 1);

    public LeastSquaresSolver(LinearSystem system, boolean verbose) {
        super(system, verbose);
        this.system = system;
    }

    @Override
    public void apply(ReshapeMatrix rhs, ReshapeMatrix output) {
        solveInto((DenseMatrix) rhs, (DenseMatrix) output);
    }

    @Override
    public boolean isReady() {
        return this.system.isInputModified();
    }

    @Override
    public boolean isIterative() {
        return false;
    }

    /**
     * B must be width x k and X must be height x k. Each column of B is solved on its own.
     */
    public void solveInto(DenseMatrix B, DenseMatrix X) {
        // X must have height rows per column and B must have width rows, and X and B must cover
        // the same number of columns; both checks run before any buffer is written.
        if (X.width != this.height) {
            throw new IllegalArgumentException("Unexpected dimensions for X");
        }
        if (B.width != this.width || B.height != X.height) {
            throw new IllegalArgumentException("Unexpected dimensions for B");
        }
        int[] colIndices = this.system.getIndices();
        double[][] decomposed = this.system.getMatrix();
        double[] weights = this.system.getWeights();
        for (int column = 0; column < B.height; column++) {
            this.work.reshape(this.width, 1);
            this.normalMatrix.reshape(this.width, 1);
            int row;
            for (row = 0; row < this.width; row++) {
                this.work.data[row] = B.get(row, column);
            }
            // The diagonal entry of each stored row is set to 1.0 only for the multiply and put
            // back right after, so the factorization arrays end unchanged.
            for (row = 0; row < this.rank; row++) {
                double[] colVector = decomposed[row];
                double temp = colVector[row];
                colVector[row] = 1.0;
                LinearAlgebraUtil.multiplyTransposed(this.work, colVector, weights[row], 0, row, this.width, this.normalMatrix.data);
                colVector[row] = temp;
            }
            // Back substitution covers only the first rank entries of work.
            LinearAlgebra.solveTriangular(this.solutionVector.data, this.work.data, this.rank);
            // Entries from rank to height are zeroed, so components beyond the rank start at zero.
            this.work.reshape(this.height, 1, true);
            for (row = this.rank; row < this.height; row++) {
                this.work.data[row] = 0.0;
            }
            // computeSolution runs only for a symmetric system whose rank is below height; at full
            // rank the zero-fill loop above does nothing.
            if (this.symmetric && this.rank < this.height) {
                this.computeSolution(this.work);
            }
            // Row r of the result is written to row colIndices[r] of X.
            for (row = 0; row < this.height; row++) {
                X.set(colIndices[row], column, this.work.data[row]);
            }
        }
    }
}
