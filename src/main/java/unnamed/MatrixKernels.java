/*
 * All five kernels update c in place and allocate nothing. Callers pass flat arrays with start
 * offsets and sizes. Each kernel fills consecutive rows of c from cIndex with stride cols (or
 * colsB). The overwrite variant removes the need to clear c first, and the others accumulate onto
 * whatever c already holds.
 */
package unnamed;

/*
 * Dense matrix product kernels on row-major arrays.
 * Contiguous variants: C (rows x cols) +=/-= A (rows x inner) * B (inner x cols).
 * Strided variants read A (rowsA x colsA) column by column, i.e. use its transpose:
 * C (colsA x colsB) +=/-= A^T * B.
 */
public abstract class MatrixKernels {

    /**
     * Example rows=2, inner=3, cols=4: A uses 6 entries from aIndex, B 12 from bOffset, C 8 from
     * cIndex, and each c[k] loses sum over p of A[row][p]*B[p][k-col start]. With rows or inner at
     * 0, c is left untouched.
     */
    public static void subtractProductContiguous(double[] a, double[] b, double[] c,
                                                 int aIndex, int bOffset, int cIndex,
                                                 int rows, int inner, int cols) {
        // aIndex is never reset: each row's inner loop stops at aEnd, which is the start of the
        // next row of A, so A must be packed with stride inner.
        int row = 0;
        while (row < rows) {
            int cEnd = cIndex + cols;
            int aEnd = aIndex + inner;
            // Every row of C consumes all of B, so bIndex restarts at bOffset and then walks B row
            // by row, one row for each entry of A.
            int bIndex = bOffset;
            for (; aIndex != aEnd; aIndex++) {
                double scale = a[aIndex];
                int k = cIndex;
                while (k != cEnd) {
                    c[k] -= b[bIndex] * scale;
                    k++;
                    bIndex++;
                }
            }
            row++;
            cIndex = cEnd;
        }
    }

    /**
     * Row col of C loses the sum over r of A[r][col]*B[r][...], so B has rowsA rows of colsB and C
     * has colsA rows of colsB.
     */
    public static void subtractProductStrided(double[] a, double[] b, double[] c,
                                              int aOffset, int bOffset, int cIndex,
                                              int rowsA, int colsA, int colsB) {
        int col = 0;
        while (col < colsA) {
            // Walks column col of A down its rows. For rowsA=3, colsA=2, col=1 it reads offsets 1,
            // 3 and 5 past aOffset and stops at aEnd = 2*3+1 = 7.
            int aIndex = col + aOffset;
            int aEnd = colsA * rowsA + aIndex;
            // Each column of A pairs its rowsA entries with the rowsA rows of B in order, so B
            // restarts at bOffset for every row of C.
            int bIndex = bOffset;
            for (; aIndex != aEnd; aIndex += colsA) {
                double scale = a[aIndex];
                int bEnd = bIndex + colsB;
                int k = cIndex;
                for (; bIndex != bEnd; bIndex++) {
                    c[k] -= b[bIndex] * scale;
                    k++;
                }
            }
            col++;
            cIndex += colsB;
        }
    }

    /**
     * Same traversal as subtractProductContiguous, but adds the products into c.
     */
    public static void addProductContiguous(double[] a, double[] b, double[] c,
                                            int aIndex, int bOffset, int cIndex,
                                            int rows, int inner, int cols) {
        int row = 0;
        while (row < rows) {
            int cEnd = cIndex + cols;
            int aEnd = aIndex + inner;
            int bIndex = bOffset;
            for (; aIndex != aEnd; aIndex++) {
                double scale = a[aIndex];
                int k = cIndex;
                while (k != cEnd) {
                    c[k] += b[bIndex] * scale;
                    k++;
                    bIndex++;
                }
            }
            row++;
            cIndex = cEnd;
        }
    }

    /**
     * Same traversal as subtractProductStrided, but adds the products into c.
     */
    public static void addProductStrided(double[] a, double[] b, double[] c,
                                         int aOffset, int bOffset, int cIndex,
                                         int rowsA, int colsA, int colsB) {
        int col = 0;
        while (col < colsA) {
            int aIndex = col + aOffset;
            int aEnd = colsA * rowsA + aIndex;
            int bIndex = bOffset;
            for (; aIndex != aEnd; aIndex += colsA) {
                double scale = a[aIndex];
                int bEnd = bIndex + colsB;
                int k = cIndex;
                for (; bIndex != bEnd; bIndex++) {
                    c[k] += b[bIndex] * scale;
                    k++;
                }
            }
            col++;
            cIndex += colsB;
        }
    }

    // Like addProductStrided, but the first row of B overwrites C instead of adding to it
    public static void multiplyOrAddStrided(double[] a, double[] b, double[] c,
                                            int aOffset, int bOffset, int cIndex,
                                            int rowsA, int colsA, int colsB) {
        // If rowsA is 0 the inner loop never runs, so the target rows of c keep their old values
        // rather than being set to zero.
        int col = 0;
        while (col < colsA) {
            int aIndex = col + aOffset;
            int aEnd = colsA * rowsA + aIndex;
            int bIndex = bOffset;
            for (; aIndex != aEnd; aIndex += colsA) {
                double scale = a[aIndex];
                int bEnd = bIndex + colsB;
                int k = cIndex;
                // bIndex equals bOffset only for the first entry of each column of A, so every row
                // of C is overwritten once and then accumulated. This keeps stale values out
                // without a separate clearing pass.
                if (bIndex == bOffset) {
                    for (; bIndex != bEnd; bIndex++) {
                        c[k] = b[bIndex] * scale;
                        k++;
                    }
                } else {
                    for (; bIndex != bEnd; bIndex++) {
                        c[k] += b[bIndex] * scale;
                        k++;
                    }
                }
            }
            col++;
            cIndex += colsB;
        }
    }
}
