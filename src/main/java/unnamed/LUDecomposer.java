package unnamed;

/**
 * Factors a matrix with LU decomposition using partial pivoting.
 */
public class LUDecomposer extends AbstractLinearSolver {

    /**
     * Creates a new decomposer.
     */
    public LUDecomposer() {
    }

    @Override
    public boolean decompose(ReshapeMatrix globalK) {
        return decompose((DenseMatrix) globalK);
    }

    /**
     * Computes the LU decomposition of the given DenseMatrix in place,
     * recording the row exchanges.
     *
     * @param mat to use as the start of the decompositon
     * @return true
     */
    public boolean decompose(DenseMatrix mat) {
        // Everything below works in place on factor, indexed row-major as i * cols + j.
        setDimensions(mat);
        double[] luRowi = solution; // just give a better name to solution.
        int[] pivot = pivots;
        int[] rowOrder = this.rowOrder;

        // outer product LU factorization

        for (int j = 0; j < cols; j++) {
            // make a copy of the j-th column to localize references
            for (int i = 0; i < rows; i++) {
                // Works on a copy of column j so that the inner sums read contiguous memory.
                luRowi[i] = factor[i * cols + j];
            }

            // apply previous transformations
            for (int i = 0; i < rows; i++) {
                int offset = i * cols;
                double   sum       = 0;
                // Entries above the diagonal subtract i earlier products and entries below
                // subtract j. Either way only finished L and U values are used.
                int      kmax      = i < j ? i : j;
                for (int k = 0; k < kmax; k++) {
                    sum += factor[offset + k] * luRowi[k];
                }
                // Writing to both factor and the copy lets later rows of this column see the
                // updated value.
                factor[offset + j] = luRowi[i] -= sum;
            }

            // find pivot and exchange if necessary.
            int p = j;
            double max = Math.abs(luRowi[j]);
            for (int i = j + 1; i < rows; i++) {
                double v = Math.abs(luRowi[i]);
                // The strict comparison keeps the earliest row on ties. Only rows at or below the
                // diagonal are candidates.
                if (v > max) {
                    max = v;
                    p = i;
                }
            }
            if (p != j) {
                int row1 = p * cols;
                int row2 = j * cols;
                for (int i = 0; i < cols; i++) {
                    double z = factor[row1 + i];
                    factor[row1 + i] = factor[row2 + i];
                    factor[row2 + i] = z;
                }
                int z = rowOrder[p];
                rowOrder[p] = rowOrder[j];
                rowOrder[j] = z;
                // Each row swap flips the sign of the determinant tracked in scale.
                scale = -scale;      // negate the scaling.
            }
            // pivot[j] records the row exchanged at step j. rowOrder holds the cumulative
            // permutation.
            pivot[j] = p;  // the pivot row scratch table

            // compute multipliers
            if (j < rows) { // only if we have rows left.
                double ujj = factor[j * cols + j];
                // With a zero pivot the division is skipped, and the entries below stay unscaled.
                if (ujj != 0.0) {
                    for (int i = j + 1; i < rows; i++) {
                        factor[i * cols + j] /= ujj;
                    }
                }
            }

        }
        return true;
    }
}
