/*
 * Dense-matrix form of RegressionSolver, where accept and apply cast their generic matrices to
 * DenseMatrix and hand them to solve and solveColumns. solve runs the superclass step, then sizes
 * coefficients to width by width and passes it to model.adjust. solveColumns then reads
 * coefficients, the triangular factor in solutionVector and rank for each right-hand column. So
 * solve must succeed before solveColumns is called. Both reuse the solution and normalMatrix
 * buffers, so calls must not overlap.
 */
package unnamed;

public class DenseRegressionSolver extends RegressionSolver {
    public DenseMatrix coefficients = new DenseMatrix(1, 1);
    public DenseMatrix solution = new DenseMatrix(1, 1);

    public DenseRegressionSolver(ValueProvider provider, boolean symmetric) {
        super(provider, symmetric);
    }

    @Override
    public boolean accept(ReshapeMatrix id) {
        // A matrix that is not a DenseMatrix throws ClassCastException here.
        return solve((DenseMatrix) id);
    }

    @Override
    public void apply(ReshapeMatrix id, ReshapeMatrix id1) {
        solveColumns((DenseMatrix) id, (DenseMatrix) id1);
    }

    @Override
    public boolean isReady() {
        // Readiness comes straight from whether the model reports its input as modified.
        return this.model.isInputModified();
    }

    @Override
    public boolean isIterative() {
        return false;
    }

    @Override
    public boolean solve(DenseMatrix matrix) {
        // When the superclass step fails, coefficients keeps its previous size and contents.
        if (!super.solve(matrix)) {
            return false;
        }
        this.coefficients.reshape(matrix.width, matrix.width);
        this.model.adjust(this.coefficients, false);
        return true;
    }

    /**
     * Solves one column of input at a time; output needs height rows, and input needs width
     * rows and the same column count as output.
     */
    public void solveColumns(DenseMatrix input, DenseMatrix output) {
        if (output.width != this.height) {
            throw new IllegalArgumentException("Unexpected dimensions for X");
        } else if (input.width != this.width || input.height != output.height) {
            throw new IllegalArgumentException("Unexpected dimensions for B");
        } else {
            int[] indices = this.model.getIndices();
            // Each of the input's height columns is solved on its own and written to the same
            // column of output.
            int nrhs = input.height;
            for (int j = 0; j < nrhs; j++) {
                // Reset each pass because the reshape to height below changes its shape.
                this.solution.reshape(this.width, 1);
                // normalMatrix is reused as a width×1 scratch vector holding column j.
                this.normalMatrix.reshape(this.width, 1);
                for (int i = 0; i < this.width; i++) {
                    this.normalMatrix.data[i] = input.get(i, j);
                }
                // Multiplies the coefficients by column j, then back-substitutes through the first
                // rank rows of the factor.
                MatrixOps.multiply(this.coefficients, this.normalMatrix, this.solution);
                LinearAlgebra.solveTriangular(this.solutionVector.data, this.solution.data, this.rank);
                this.solution.reshape(this.height, 1, true);
                // entries past the rank are zero
                for (int i2 = this.rank; i2 < this.height; i2++) {
                    this.solution.data[i2] = 0.0d;
                }
                // For example, with height 3 and rank 2, entry 2 is zeroed and computeSolution
                // then adjusts the vector.
                if (this.symmetric && this.rank < this.height) {
                    computeSolution(this.solution);
                }
                for (int i3 = 0; i3 < this.height; i3++) {
                    // Scatters through the model's indices, so entry i3 lands in output row
                    // indices[i3].
                    output.set(indices[i3], j, this.solution.data[i3]);
                }
            }
        }
    }
}
