package unnamed;

/**
 * QR decomposition by Householder reflections, worked column by column. The matrix is held by
 * columns (covariance[col][row]): after decompose, R sits on and above the diagonal and each
 * reflector's vector below it (its leading 1 implied), with the reflector's gamma in solution.
 */
public class QrDecomposition {
    /** The decomposed matrix, by columns. */
    public double[][] covariance;
    /** One gamma per reflector. */
    public double[] solution;
    public int numRows, numCols, minLength;
    public boolean error;

    public double[] getSolution() {
        return solution;
    }

    public double[][] getCovariance() {
        return covariance;
    }

    /** Returns false when a column is all zero below its diagonal (the matrix is singular). */
    public boolean decompose(DenseMatrix a) {
        numRows = a.width;
        numCols = a.height;
        minLength = Math.min(numRows, numCols);
        if (covariance == null || covariance.length < numCols || covariance[0].length < numRows) {
            covariance = new double[numCols][numRows];
        }
        if (solution == null || solution.length < minLength) {
            solution = new double[minLength];
        }
        for (int col = 0; col < numCols; col++) {
            for (int row = 0; row < numRows; row++) {
                covariance[col][row] = a.data[row * numCols + col];
            }
        }
        error = false;
        for (int j = 0; j < minLength; j++) {
            double gamma = householder(j);
            solution[j] = gamma;
            updateColumns(j, gamma);
        }
        return !error;
    }

    /** Turns column j into its reflector; returns its gamma. */
    public double householder(int j) {
        double[] u = covariance[j];
        double max = LinearAlgebraUtil.maxAbsolute(u, j, numRows - j);
        if (max == 0.0) {
            error = true;
            return 0;
        }
        double tau = LinearAlgebraUtil.computeReflector(j, numRows, u, max);
        double u0 = u[j] + tau;
        for (int i = j + 1; i < numRows; i++) {
            u[i] /= u0;
        }
        double gamma = u0 / tau;
        u[j] = -tau * max;
        return gamma;
    }

    /** Applies reflector w to the columns right of it. */
    public void updateColumns(int w, double gamma) {
        double[] u = covariance[w];
        for (int j = w + 1; j < numCols; j++) {
            double[] col = covariance[j];
            double val = col[w];
            for (int k = w + 1; k < numRows; k++) {
                val += u[k] * col[k];
            }
            val *= gamma;
            col[w] -= val;
            for (int i = w + 1; i < numRows; i++) {
                col[i] -= u[i] * val;
            }
        }
    }

    /** Writes R into r: minLength × numCols when compact, numRows × numCols otherwise. */
    public DenseMatrix extractInto(DenseMatrix r, boolean compact) {
        int rows = compact ? minLength : numRows;
        if (r == null) {
            r = new DenseMatrix(rows, numCols);
        } else {
            r.reshape(rows, numCols);
        }
        java.util.Arrays.fill(r.data, 0, rows * numCols, 0.0);
        for (int j = 0; j < numCols; j++) {
            int last = Math.min(j, rows - 1);
            for (int i = 0; i <= last; i++) {
                r.data[i * numCols + j] = covariance[j][i];
            }
        }
        return r;
    }
}
