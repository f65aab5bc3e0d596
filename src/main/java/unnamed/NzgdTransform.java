/*
 * Converts between degrees and grid metres through a complex series. applyForward builds a complex
 * number from a latitude polynomial and the longitude offset, maps it through complexSeries, then
 * scales and shifts it. applyInverse removes the shift and solves that series backwards with
 * Newton's method, which needs the derivative evaluator, then turns the real part back into
 * latitude with inverseSeries. getInstance lazily shares one instance built on the NZGD49 datum.
 */
package unnamed;

/**
 * New Zealand Map Grid: a complex polynomial series on the International 1924 ellipsoid (radius
 * 6378388 m) about 41°S 173°E. The forward map takes latitude and longitude in degrees to easting
 * and northing, adding a false origin of 2510000 east and 6023150 north; the inverse removes it.
 */
public class NzgdTransform extends MapProjection {
    public static final Datum nzgd49Datum;
    public static NzgdTransform instance;
    /**
     * Six (real, imaginary) coefficients c0..c5; both evaluators compute the sum of ck·z^(k+1).
     */
    public static final double[][] complexSeries;
    /**
     * Nine real coefficients, lowest power first, applied to the real part that Newton's method
     * yields.
     */
    public static final double[] inverseSeries;
    /**
     * Ten real coefficients, lowest power first, applied to the scaled latitude offset.
     */
    public static final double[] forwardSeries;
    /**
     * Subtracted from the latitude in radians before the forward scaling and added back after the
     * inverse, so both directions depend on it.
     */
    public final double originOffset;
    /** Semi-major axis (m) and central meridian (radians) of the grid. */
    public static final double RADIUS = 6378388.0;
    public static final double CENTRAL_MERIDIAN = Math.toRadians(173.0);

    static {
        // Rotations are given in arc seconds and the scale in ppm; Datum takes radians and a fraction.
        final double arcSecond = Math.PI / 648000;
        nzgd49Datum = new Datum("NZGD49", "New Zealand", "International 1924",
                59.47, -5.04, 187.44, -0.47 * arcSecond, 0.1 * arcSecond, -1.024 * arcSecond, -4.5993e-6);
        complexSeries = new double[][] {
                { 0.7557853228, 0.0 },
                { 0.249204646, 0.003371507 },
                { -0.001541739, 0.04105856 },
                { -0.10162907, 0.01727609 },
                { -0.26623489, -0.36249218 },
                { -0.6870983, -1.1651967 } };
        inverseSeries = new double[] {
                1.5627014243, 0.5185406398, -0.03333098,
                -0.1052906, -0.0368594, 0.007317, 0.0122,
                0.00394, -0.0013 };
        forwardSeries = new double[] {
                0.6399175073, -0.1358797613, 0.063294409,
                -0.02526853, 0.0117879, -0.0055161,
                0.0026906, -0.001333, 0.00067, -0.00034 };
    }

    public NzgdTransform() {
        super(nzgd49Datum);
        originOffset = -0.7155849933176751;
    }

    /**
     * The lock is taken only while no instance exists, so later calls return the shared one
     * without locking.
     */
    public static NzgdTransform getInstance() {
        if (instance == null) {
            synchronized (NzgdTransform.class) {
                if (instance == null) {
                    instance = new NzgdTransform();
                }
            }
        }
        return instance;
    }

    /**
     * Complex Horner scheme giving Σ series[k]·z^(k+1) for k < length, with z = (input[0],
     * input[1]). Example: length 1 with series[0] = (a, 0) and z = (x, y) gives (a·x, a·y). length
     * must be between 1 and series.length or the indexing throws.
     */
    public static double[] evaluateComplexSeries(double[] input, double[][] series, int length) {
        double[] result = new double[2];
        int i = length - 1;
        double[] current = series[i];
        result[1] = current[1];
        result[0] = current[0];
        for (int k = i - 1; k >= 0; --k) {
            // The imaginary part is updated first, so the old value is kept for the real update
            // that follows.
            double oldIm = result[1];
            result[1] = series[k][1] + input[0] * result[1] + input[1] * result[0];
            result[0] = series[k][0] + input[0] * result[0] - input[1] * oldIm;
        }
        // This last multiplication by z supplies the extra power in z^(k+1).
        double real = input[0] * result[0] - input[1] * result[1];
        result[1] = input[0] * result[1] + input[1] * result[0];
        result[0] = real;
        return result;
    }

    /**
     * Same sum as evaluateComplexSeries, plus its derivative Σ (k+1)·series[k]·z^k written into
     * derivativeOut. Inside the loop the derivative of the inner polynomial follows d = p + z·d.
     * With length 1 the loop never runs and the final step gives a derivative equal to series[0],
     * as expected.
     */
    public static double[] evaluateComplexSeriesDerivative(double[] input, double[][] series, int length, double[] derivativeOut) {
        double[] result = new double[2];
        double[] derivative = new double[2];
        boolean first = true;
        result[0] = series[length - 1][0];
        result[1] = series[length - 1][1];
        int i = length - 2;
        while (i >= 0) {
            // On the first pass p + z·0 is just p, which is copied without the multiplication.
            if (first) {
                derivative[0] = result[0];
                derivative[1] = result[1];
                first = false;
            } else {
                double oldIm = derivative[1];
                derivative[1] = result[1] + input[0] * derivative[1] + input[1] * derivative[0];
                derivative[0] = result[0] + input[0] * derivative[0] - input[1] * oldIm;
            }
            double oldIm = result[1];
            result[1] = series[i][1] + input[0] * result[1] + input[1] * result[0];
            result[0] = series[i][0] + input[0] * result[0] - input[1] * oldIm;
            i--;
        }
        double oldRe = derivative[0];
        // Product rule (z·P)' = P + z·P'; it runs before result is multiplied by z because it
        // needs P itself.
        derivative[0] = result[0] + input[0] * derivative[0] - input[1] * derivative[1];
        derivative[1] = result[1] + input[0] * derivative[1] + input[1] * oldRe;
        double real = input[0] * result[0] - input[1] * result[1];
        result[1] = input[0] * result[1] + input[1] * result[0];
        result[0] = real;
        derivativeOut[0] = derivative[0];
        derivativeOut[1] = derivative[1];
        return result;
    }

    @Override
    public double[] applyForward(double latitude, double longitude, double[] out) {
        // Horner below computes lon·Σ forwardSeries[i]·lon^i; a one-term series would give
        // forwardSeries[0]·lon.
        double lon = (Math.toRadians(latitude) - originOffset) * 2.0626480624709638;
        double[] input = new double[] { 0.0, 0.0 };
        // The real part is lon times a polynomial in lon, with forwardSeries coefficients lowest
        // power first. The longitude from the central meridian (radians) is the imaginary part.
        input[0] = forwardSeries[forwardSeries.length - 1];
        for (int i = forwardSeries.length - 2; i >= 0; --i) {
            input[0] = forwardSeries[i] + input[0] * lon;
        }
        input[0] *= lon;
        input[1] = Math.toRadians(longitude) - CENTRAL_MERIDIAN;
        double[] result = evaluateComplexSeries(
                input, complexSeries, complexSeries.length);
        // The imaginary part of the result, times the radius, becomes the easting and the real
        // part the northing.
        out[0] = RADIUS * result[1] + 2510000;
        out[1] = RADIUS * result[0] + 6023150;
        return out;
    }

    @Override
    public double[] applyInverse(double easting, double northing, double[] out) {
        // Removes the false origin and divides by the radius; w = (northing2, easting2) is both
        // the target and the starting guess.
        double northing2 = (northing - 6023150) / RADIUS;
        double easting2 = (easting - 2510000) / RADIUS;
        double[] input = new double[] {northing2, easting2};
        double[] derivative = new double[2];
        int i = 20;
        // Newton's method: z ← z − (f(z) − w)/f'(z), with the complex division done as
        // multiplication by the conjugate over |f'|². It stops once |Δre| + |Δim| ≤ 1e-10, or
        // after 20 steps with the last value. A zero derivative makes the denominator 0 and the
        // result infinite or NaN.
        while (i > 0) {
            double[] result = evaluateComplexSeriesDerivative(input, complexSeries,
                    complexSeries.length, derivative);
            result[0] -= northing2;
            result[1] -= easting2;
            double denominator = derivative[0] * derivative[0] + derivative[1] * derivative[1];
            double[] delta = new double[] {
                    -(result[0] * derivative[0] + result[1] * derivative[1]) / denominator,
                    -(result[1] * derivative[0] - result[0] * derivative[1]) / denominator};
            input[0] += delta[0];
            input[1] += delta[1];
            double len = Math.abs(delta[0]) + Math.abs(delta[1]);
            if (len <= 1.0E-10) break;
            --i;
        }
        // The imaginary part is the longitude offset from the central meridian.
        out[1] = Math.toDegrees(input[1] + CENTRAL_MERIDIAN);
        out[0] = inverseSeries[inverseSeries.length - 1];
        for (i = inverseSeries.length - 2; i >= 0; --i) {
            out[0] = inverseSeries[i] + input[0] * out[0];
        }
        // 0.484813681109536 times the forward factor 2.0626480624709638 is 1, so this undoes the
        // forward scaling. The output order is latitude then longitude, while applyForward returns
        // easting then northing.
        out[0] = Math.toDegrees(input[0] * out[0] * 0.484813681109536 + originOffset);
        return out;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
