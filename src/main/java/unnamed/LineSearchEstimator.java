/*
 * Moves a state vector along a normalised search direction to reduce the squared distance between
 * model output and an estimate. Call setState, setEstimate and setTarget first. setTarget then
 * runs updateError, which fills residual as estimate minus target and error as its largest
 * absolute entry. computeDirection projects residual through the covariance, normalises it and
 * stores d'·C·d in scale. backtrack shrinks the step until sufficientDecrease accepts it, and
 * advance applies that step to state.
 */
package unnamed;

public class LineSearchEstimator {
    public int dimension;
    public Matrix state, target, covariance, direction,
            estimate, residual, tmp, scale;
    public Model model;
    /**
     * Holds 9999.0 until updateError first runs.
     */
    public double error = 9999.0;
    public double initialStep = 1.0;
    public int maxBacktracks = 20;
    public double tolerance = 0.000001;
    public double shrinkFactor = 0.7;

    public LineSearchEstimator(int dim, Model m) {
        dimension = dim;
        model = m;
        direction = new Matrix(dim, 1);
        residual = new Matrix(dim, 1);
        tmp = new Matrix(dim, 1);
        scale = new Matrix(1, 1);
    }

    public static void copyTo(Matrix m, double[] d) {
        // Copies m.size() values, so d must be at least that long.
        System.arraycopy(m.data, 0, d, 0, m.size());
    }

    public boolean sufficientDecrease(double t, double tAlpha) {

        // f(x+t*a*d) <= f(x) + t*a*g'*d
        double[] d = direction.data;
        double[] st = state.data;
        double[] step = new double[dimension];
        for (int i = 0; i < dimension; i++) {
            // Trial point is state + tAlpha·direction.
            step[i] = st[i] + d[i] * tAlpha;
        }

        double[] g = target.data;
        double[] p = model.evaluate(step);
        double nf = computeError(p);
        double f = computeError(g);

        double dist = squaredDistance(estimate.data, g);
        // Accepts the step when the model error at the trial point falls below the error of target
        // plus t·tAlpha·squaredDistance·scale.
        boolean suffDec = nf < f + t * tAlpha * (dist * scale.get(0));

        return suffDec;

    }

    public double backtrack(double t, double l, int m, double tAlpha) {
        int i = 0;
        // Each rejection multiplies the step by l. For example, tAlpha 1 with l 0.7 becomes 0.7,
        // then 0.49. After m rejections it returns anyway, about 0.0008 for m = 20.
        while (i < m && !sufficientDecrease(t, tAlpha)) {
            tAlpha = l * tAlpha;
            i++;
        }
        return tAlpha;
    }

    public void computeDirection() {

        MatrixOps.multiplyTransposed(covariance, residual, direction);
        double norm = MatrixNorms.norm(direction);
        // A zero direction is left unscaled, so the step it gives stays zero.
        if (norm != 0) {
            MatrixOps.scale(1.0 / norm, direction);
        }
        MatrixOps.multiply(covariance, direction, tmp);
        MatrixOps.dot(direction, tmp, scale);

    }

    public double getError() {
        return error;
    }

    public Matrix getState() {
        return state;
    }

    public void setState(double[] s) {
        state = new Matrix(dimension, 1);
        state.set(s);
    }

    public void setTarget(double[] t) {
        target = new Matrix(dimension, 1);
        target.set(t);
        updateError();
    }

    public void setCovariance(double[][] cov) {
        covariance = new Matrix(cov);
    }

    public void setEstimate(double[] e) {
        estimate = new Matrix(dimension, 1);
        estimate.set(e);
    }

    public double computeError(double[] p) {
        double e = 0;
        for (int i = 0; i < dimension; i++) {
            e += (p[i] - estimate.get(i)) * (p[i] - estimate.get(i));
        }
        return e;
    }

    public final double squaredDistance(double[] p, double[] est) {
        double e = 0;
        for (int i = 0; i < dimension; i++) {
            e += ((p[i] - est[i]) * (p[i] - est[i]));
        }
        // Returns twice the sum. For p = [1, 2] and est = [0, 0], the sum 5 becomes 10.
        return e * 2;
    }

    public void updateError() {
        // Returns early with a warning if state or estimate is null, leaving error and residual
        // unchanged.
        if ((state == null) || (estimate == null)) {
            System.err
                    .println("WARNING: Call to updateError with null target or estimate");
            return;
        }
        // Compute the difference between the estimate and the target
        MatrixOps.subtract(estimate, target, residual);
        // The error is the largest absolute value of the residual
        error = Math.abs(residual.get(0));
        // Example: residual [0.5, -2, 1] gives error 2.
        for (int i = 1; i < dimension; i++) {
            if (Math.abs(residual.get(i)) > error)
                error = Math.abs(residual.get(i));
        }
    }

    public void advance(double step) {
        // The new state = the old state plus some multiple of the direction
        MatrixOps.addScaled(state, step, direction);
    }
}
