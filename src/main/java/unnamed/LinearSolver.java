package unnamed;

/**
 * Solves a square linear system A x = b by Gaussian elimination with partial pivoting.
 * The matrix and right-hand side are overwritten.
 */
public class LinearSolver {

    /**
     * @return false when the first n rows and columns of a are singular; x then holds nothing useful.
     */
    public boolean solve(double[][] a, double[] b, double[] x, int n) {
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            }
            if (Math.abs(a[pivot][col]) < 1e-12) return false;
            double[] row = a[col]; a[col] = a[pivot]; a[pivot] = row;
            double t = b[col]; b[col] = b[pivot]; b[pivot] = t;
            for (int r = col + 1; r < n; r++) {
                double f = a[r][col] / a[col][col];
                for (int c = col; c < n; c++) a[r][c] -= f * a[col][c];
                b[r] -= f * b[col];
            }
        }
        for (int r = n - 1; r >= 0; r--) {
            double s = b[r];
            for (int c = r + 1; c < n; c++) s -= a[r][c] * x[c];
            x[r] = s / a[r][r];
        }
        return true;
    }
}
