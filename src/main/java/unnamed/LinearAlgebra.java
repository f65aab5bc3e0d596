package unnamed;

/** Triangular solves over row-major arrays. */
public final class LinearAlgebra {
    private LinearAlgebra() {
    }

    /**
     * Solves U·x = b in place for the n×n upper triangular U stored row-major (stride n); b holds
     * x afterwards.
     */
    public static void solveTriangular(double[] u, double[] b, int n) {
        for (int i = n - 1; i >= 0; i--) {
            double sum = b[i];
            int index = i * n + i + 1;
            for (int j = i + 1; j < n; j++) {
                sum -= u[index++] * b[j];
            }
            b[i] = sum / u[i * n + i];
        }
    }

    /**
     * Solves U·X = B in place for the n×n upper triangular U (from startU, row stride strideU) and
     * the first m columns of B (from startB, row stride strideB); B holds X afterwards.
     */
    public static void solveTriangular(double[] u, int startU, int strideU, int n,
                                       double[] b, int startB, int strideB, int m) {
        for (int col = 0; col < m; col++) {
            for (int i = n - 1; i >= 0; i--) {
                double sum = b[startB + i * strideB + col];
                for (int j = i + 1; j < n; j++) {
                    sum -= u[startU + i * strideU + j] * b[startB + j * strideB + col];
                }
                b[startB + i * strideB + col] = sum / u[startU + i * strideU + i];
            }
        }
    }
}
