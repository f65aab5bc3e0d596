/*
 * Finds the orientation of three points as the sign of a 2×2 determinant. A fast double-precision
 * filter returns 1, -1 or 0 when the result clears an error bound, and returns 2 when it cannot
 * decide. computeOrientationIndex then recomputes the determinant with DD double-double arithmetic
 * and takes its sign.
 */
package unnamed;

import com.vividsolutions.jts.math.DD;

public abstract class RobustOrientation {

    public static int computeOrientationIndex(PlanarPoint p1, PlanarPoint p2, PlanarPoint p3) {
        int orientationIndex = orientationSign(p1, p2, p3);
        // Only the undecided value 2 triggers the DD path. Edge vectors p1→p2 and p2→p3 give a
        // determinant with the same sign as the filter's vectors taken relative to p3.
        if (orientationIndex > 1) {

            DD abx = DD.valueOf(p2.x).add(-p1.x);
            DD aby = DD.valueOf(p2.y).add(-p1.y);
            DD bcx = DD.valueOf(p3.x).add(-p2.x);
            DD bcy = DD.valueOf(p3.y).add(-p2.y);

            DD eDet = abx.multiply(bcy).subtract(aby.multiply(bcx));
            orientationIndex = eDet.signum();

        }
        return orientationIndex;
    }

    public static int orientationSign(PlanarPoint p1, PlanarPoint p2, PlanarPoint p3) {
        double dx1 = p1.x - p3.x;
        double dy1 = p2.y - p3.y;
        double prod1 = dx1 * dy1;

        double dx2 = p1.y - p3.y;
        double dy2 = p2.x - p3.x;
        double prod2 = dx2 * dy2;

        double det = prod1 - prod2;

        double sumapprox;

        // When the two products differ in sign, or one is zero, subtracting them cannot cancel, so
        // the sign of det is certain without a bound.
        if (prod1 > 0.0) {
            if (prod2 <= 0.0) {
                return signum(det);
            } else {
                sumapprox = prod1 + prod2;
            }
        } else if (prod1 < 0) {
            if (prod2 >= 0.0) {
                return signum(det);
            } else {
                sumapprox = -prod1 - prod2;
            }
        } else {
            return signum(det);
        }
        // The bound is relative to the products' total magnitude. Example: prod1 = prod2 = 1 gives
        // det = 0, sumapprox = 2 and errbound = 2e-15; neither test passes, so 2 is returned.
        double errbound = sumapprox * 1.0E-15;
        if (det >= errbound || -det >= errbound) {
            return signum(det);
        } else {
            return 2;
        }
    }

    public static int signum(double l) {
        if (l > 0.0) {
            return 1;
        } else {
            return l < 0.0 ? -1 : 0;
        }
    }
}
