package unnamed;

public abstract class CholeskyDecomposition
{

    /**
     * Decomposes a positive definite symmetric matrix in place into LL^t,
     * using only the lower left part of the matrix.
     * @param window The input matrix which will be decomposed.
     * @return true if the matrix was successfully factored.
     */
    public static boolean decomposeLower(GridWindow window) {
        // Treated as a square block of side width - originX.
        final int n = window.width - window.originX;
        final int l = window.originY * n + window.originX * window.grid.stride;
        return factorLower(window.grid.data, l, n);
    }

    /**
     * Row-major n by n block starting at l. Only the lower triangle is read and overwritten; the
     * upper is left as it was. Example: [[4,2],[2,5]] gives 2, 1, 2.
     */
    public static boolean factorLower(final double[] data, final int l, final int n)
    {
        double y = 0.;
        for (int i = 0; i < n; i++) {
            for (int j = i; j < n; j++) {
                int jn = l + j * n;
                final int in = l + i * n;
                double x = data[jn + i];
                for (int k = 0; k < i; k++)
                    x -= data[in + k] * data[jn + k];
                if (i == j) {
                    // A non-positive pivot means the matrix is not positive definite; the entries
                    // already written stay overwritten.
                    if(x <=0)
                        return false;
                    x = Math.sqrt(x);
                    data[in + j] = x;
                    // The reciprocal of the diagonal is reused for every later entry in this
                    // column, because j starts at i.
                    y = 1 / x;
                } else {
                    data[jn + i] = x * y;
                }
            }
        }
        return true;
    }


    /**
     * Decomposes a positive definite symmetric matrix into
     * the square root matrix U^tU. Only the upper right part of the matrix is assumed to contain
     * the values of the matrix to be decomposed.
     * @param matrix The input matrix which will be decomposed.
     * @return true if the matrix was successfully factored.
     */

    public static boolean decomposeUpper(GridWindow matrix){
        final int n = matrix.width - matrix.originX;
        final int l = matrix.originY * n + matrix.originX * matrix.grid.stride;
        return factorUpper(matrix.grid.data, l, n);
    }

    /**
     * Mirror of factorLower: the upper triangle holds U, and data[l + j*n + i] is U(j,i) for i >=
     * j.
     */
    public static boolean factorUpper(final double[]data, final int l, final int n)
    {
        double y = 0;
        for (int j = 0; j < n; j++) {
            for (int i = j; i < n; i++) {
                int lj = l + j * n;
                double x = data[lj + i];
                for (int k = 0; k < j; k++) {
                    int lk = l + k * n;
                    x -= data[lk + j] * data[lk + i];
                }
                if (i == j) {
                    // On failure the rows already processed stay overwritten.
                    if (x <= 0)
                        return false;
                    x = Math.sqrt(x);
                    data[lj + j] = x;
                    y = 1 / x;
                } else {
                    data[lj + i] = x * y;
                }
            }
        }
        return true;
    }

}
