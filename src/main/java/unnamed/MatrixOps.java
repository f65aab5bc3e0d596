package unnamed;

/** Operations on row-major DenseMatrix values. */
public final class MatrixOps {
    private MatrixOps() {
    }

    /** c = a · b; c must already be a.rows × b.columns. */
    public static void multiply(DenseMatrix a, DenseMatrix b, DenseMatrix c) {
        if (a.height != b.width || c.width != a.width || c.height != b.height) {
            throw new IllegalArgumentException("Matrix dimensions do not match");
        }
        java.util.Arrays.fill(c.data, 0, c.width * c.height, 0);
        multAdd(1, a, b, c);
    }

    /** c = c + alpha · a · b. */
    public static void multAdd(double alpha, DenseMatrix a, DenseMatrix b, DenseMatrix c) {
        if (a.height != b.width || c.width != a.width || c.height != b.height) {
            throw new IllegalArgumentException("Matrix dimensions do not match");
        }
        for (int i = 0; i < a.width; i++) {
            for (int j = 0; j < b.height; j++) {
                double sum = 0;
                for (int k = 0; k < a.height; k++) {
                    sum += a.data[i * a.height + k] * b.data[k * b.height + j];
                }
                c.data[i * c.height + j] += alpha * sum;
            }
        }
    }

    /** The largest absolute value of the cells (0 for an empty matrix). */
    public static double maxAbs(DenseMatrix a) {
        double max = 0;
        int n = a.width * a.height;
        for (int i = 0; i < n; i++) {
            max = Math.max(max, Math.abs(a.data[i]));
        }
        return max;
    }

    /**
     * Copies rows srcRow0..srcRow1-1 and columns srcCol0..srcCol1-1 of src into dst, with its
     * top-left corner at (dstRow0, dstCol0).
     */
    public static void extract(DenseMatrix src, int srcRow0, int srcRow1, int srcCol0, int srcCol1,
                               DenseMatrix dst, int dstRow0, int dstCol0) {
        int w = srcCol1 - srcCol0;
        if (srcRow1 - srcRow0 + dstRow0 > dst.width || w + dstCol0 > dst.height) {
            throw new IllegalArgumentException("dst is too small");
        }
        for (int row = srcRow0; row < srcRow1; row++) {
            System.arraycopy(src.data, row * src.height + srcCol0,
                    dst.data, (row - srcRow0 + dstRow0) * dst.height + dstCol0, w);
        }
    }
}
