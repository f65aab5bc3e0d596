/*
 * Householder-reflection helpers on flat double arrays. They scale a segment by its largest
 * magnitude, return its signed norm, and apply I − γvvᵀ to a DenseMatrix laid out with a.height
 * values per row. Dividing by the maximum magnitude keeps the summed squares in range.
 */
package unnamed;

abstract public class LinearAlgebraUtil {

    /**
     * Divides x[pivot..n) by max in place and returns the norm with the sign of x[pivot]. x = {3,
     * 4} with max 4 becomes {0.75, 1} and returns 1.25. max must be non-zero.
     */
    public static double computeReflector(int pivot, int n, double[] x, final double max) {
        double xNormSqr = 0;
        for (int k = pivot; k < n; ++k) {
            final double a = x[k] /= max;
            xNormSqr += a * a;
        }
        final double xNorm = Math.sqrt(xNormSqr);
        return x[pivot] < 0 ? -xNorm : xNorm;
    }

    /**
     * Same as computeReflector, with every index shifted by offset.
     */
    public static double computeReflectorOffset(int pivot, int n, double[] x, int offset, final double max) {
        double xNormSqr = 0;
        for (int k = pivot; k < n; ++k) {
            final double a = x[k+offset] /= max;
            xNormSqr += a * a;
        }
        final double xNorm = Math.sqrt(xNormSqr);
        return x[pivot + offset] < 0 ? -xNorm : xNorm;
    }

    public static void scaleRange(int start, int n, double[] x, final double max) {
        for (int i = start; i < n; ++i) {
            x[i] /= max;
        }
    }

    /**
     * Scales aI1[pivot..n) in place and scatters each value into alphaI with stride colInc,
     * starting at pivot*colInc+offsetI.
     */
    public static void scaleColumnInto(int pivot, int n, int colInc, double[] aI1, double[] alphaI, int offsetI, final double max) {
        int l = pivot * colInc + offsetI;
        for (int i = pivot; i < n; ++i) {
            alphaI[l] = aI1[i] /= max;
            l += colInc;
        }
    }

    /**
     * Scales alphaI at i+offsetI in place and copies each result into v[i].
     */
    public static void scaleRangeInto(int pivot, int n, double[] v, double[] alphaI, int offsetI, double max) {
        for (int i = pivot; i < n; ++i) {
            v[i] = alphaI[i + offsetI] /= max;
        }
    }

    /**
     * Scans n values from start. Returns -1 when n is zero or negative, which keeps an empty range
     * apart from all zeros.
     */
    public static double maxAbsolute(double[] x, int start, int n) {
        int te = n + start;
        double max = -1d;
        for (int i = start; i < te; ++i) {
            double absAi = x[i];
            if (absAi < 0)
                absAi = -absAi;
            if (absAi > max)
                max = absAi;
        }
        return max;
    }

    /**
     * For each row from startRow, alpha is −γ times the dot product of columns startCol..endCol
     * with v. Adding alpha·v back applies I − γvvᵀ from the right.
     */
    public static void rankOneUpdate(DenseMatrix a, double[] v, double gamma, int startRow, int startCol, int endCol) {
        for (int i = startRow; i < a.width; i++) {
            final int aIk = a.height * i + startCol;
            double alpha = 0.0D;
            int pk = aIk;
            for (int j = startCol; j < endCol; j++) {
                alpha += a.data[pk] * v[j];
                pk++;
            }

            alpha *= -gamma;
            int k = aIk;
            for (int j = startCol; j < endCol; j++) {
                a.data[k] += alpha * v[j];
                k++;
            }
        }
    }

    /**
     * Applies (I − γvvᵀ) from the left to rows firstRow..endRow and columns from startCol. beta
     * needs at least a.height slots; the first loop overwrites it, so it need not be zeroed.
     */
    public static void multiplyTransposed(DenseMatrix a, double[] v, double gamma, int startCol, int firstRow, int endRow, double[] beta) {
        for (int j = startCol; j < a.height; j++) {
            beta[j] = v[firstRow] * a.data[a.height * firstRow + j];
        }
        // After this loop, beta[j] holds the sum over rows firstRow..endRow−1 of v[k]·a[k][j].
        for (int k = firstRow + 1; k < endRow; k++) {
            final int vK = a.height * k + startCol;
            double vKp = v[k];
            int l = vK;
            for (int j = startCol; j < a.height; j++) {
                beta[j] += a.data[l] * vKp;
                l++;
            }
        }
        for (int j = startCol; j < a.height; j++) {
            beta[j] *= gamma;
        }
        // Row k becomes a[k][j] − v[k]·γ·Σ v[m]a[m][j].
        for (int k = firstRow; k < endRow; k++) {
            double vKp = v[k];
            int l = a.height * k + startCol;
            for (int j = startCol; j < a.height; j++) {
                a.data[l] -= beta[j] * vKp;
                l++;
            }
        }
    }

}
