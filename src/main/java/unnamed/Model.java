package unnamed;

/**
 * Thin-plate spline between two planes, fitted through control points: each output coordinate
 * is an affine part plus a sum of r² log r² terms around the source points, so the model passes
 * exactly through every pair. solve runs it backwards by Newton iteration.
 */
public class Model {
    public final int dimension;
    public final double[][] source;
    /** Weights per output coordinate: n point weights, then the constant, x and y terms. */
    public final double[][] weights;

    /**
     * @param source     [axis][point] coordinates in the source plane
     * @param target     [axis][point] coordinates the points map to
     * @param withAffine fits the affine part with the weights; without it the affine part is zero
     */
    public Model(int dimension, double[][] source, double[][] target, boolean withAffine) {
        this.dimension = dimension;
        this.source = source;
        int n = source[0].length;
        int m = withAffine ? n + 3 : n;
        weights = new double[dimension][m + (withAffine ? 0 : 3)];
        LinearSolver solver = new LinearSolver();
        for (int d = 0; d < dimension; d++) {
            double[][] a = new double[m][m];
            double[] b = new double[m];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) a[i][j] = kernel(source[0][i] - source[0][j], source[1][i] - source[1][j]);
                if (withAffine) {
                    a[i][n] = a[n][i] = 1;
                    a[i][n + 1] = a[n + 1][i] = source[0][i];
                    a[i][n + 2] = a[n + 2][i] = source[1][i];
                }
                b[i] = target[d][i];
            }
            double[] w = new double[m];
            if (solver.solve(a, b, w, m)) System.arraycopy(w, 0, weights[d], 0, m);
        }
    }

    public static double kernel(double dx, double dy) {
        double r2 = dx * dx + dy * dy;
        return r2 == 0 ? 0 : r2 * Math.log(r2);
    }

    /** Maps p (x, y) into out. */
    public void evaluate(double[] p, double[] out) {
        int n = source[0].length;
        for (int d = 0; d < dimension; d++) {
            double[] w = weights[d];
            double v = w[n] + w[n + 1] * p[0] + w[n + 2] * p[1];
            for (int i = 0; i < n; i++) v += w[i] * kernel(p[0] - source[0][i], p[1] - source[1][i]);
            out[d] = v;
        }
    }

    public double[] evaluate(double[] p) {
        double[] out = new double[dimension];
        evaluate(p, out);
        return out;
    }

    /**
     * Finds the source point that maps to target, within tolerance, in at most maxIterations
     * Newton steps started at the centre of the control points; the result goes into out.
     */
    public void solve(double[] target, double[] out, double tolerance, int maxIterations) {
        int n = source[0].length;
        double x = 0, y = 0;
        for (int i = 0; i < n; i++) {
            x += source[0][i] / n;
            y += source[1][i] / n;
        }
        double[] f = new double[2], fx = new double[2], fy = new double[2];
        for (int it = 0; it < maxIterations; it++) {
            evaluate(new double[]{x, y}, f);
            double ex = f[0] - target[0], ey = f[1] - target[1];
            if (Math.abs(ex) < tolerance && Math.abs(ey) < tolerance) break;
            double h = 1e-3 * (1 + Math.abs(x) + Math.abs(y));
            evaluate(new double[]{x + h, y}, fx);
            evaluate(new double[]{x, y + h}, fy);
            double a = (fx[0] - f[0]) / h, b = (fy[0] - f[0]) / h, c = (fx[1] - f[1]) / h, d = (fy[1] - f[1]) / h;
            double det = a * d - b * c;
            if (det == 0 || Double.isNaN(det)) break;
            x -= (d * ex - b * ey) / det;
            y -= (a * ey - c * ex) / det;
        }
        out[0] = x;
        out[1] = y;
    }
}
