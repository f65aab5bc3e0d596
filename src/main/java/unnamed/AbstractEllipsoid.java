/*
 * Holds an ellipsoid's axes, flattening and eccentricity. The constructor works them all out once,
 * from either a and the flattening or a and b, and the getters just return the stored fields.
 */
package unnamed;

public abstract class AbstractEllipsoid {
    public final double semiMajorAxis;
    public final double semiMinorAxis;
    public final double eccentricitySquared;
    public final double flattening;
    public double eccentricity;

    // ef is the flattening; inv is not used
    public AbstractEllipsoid(double s, double ef, boolean inv) {
        semiMajorAxis = s;
        flattening = ef;
        // With a = 2 and flattening 0.5, b = (1 - 0.5) * 2 = 1 and eccentricitySquared = 1 - 1/4 =
        // 0.75.
        semiMinorAxis = (1 - flattening) * semiMajorAxis;
        eccentricitySquared = 1- ((semiMinorAxis*semiMinorAxis) / (semiMajorAxis*semiMajorAxis));
        // For that example, eccentricity is the square root of 0.75, about 0.866.
        eccentricity = Math.sqrt(eccentricitySquared);
    }

    /**
     * Example: a = 2 and b = 1 give eccentricitySquared 0.75 and flattening 0.5.
     */
    public AbstractEllipsoid(double a, double b) {
        semiMajorAxis = a;
        semiMinorAxis = b;
        eccentricitySquared = 1 - ((semiMinorAxis*semiMinorAxis) / (a*a));
        flattening = 1 - (semiMinorAxis / a);
        eccentricity = Math.sqrt(eccentricitySquared);
    }

    public double getEccentricity() {
        return eccentricity;
    }

    public double getEccentricitySquared() {
        return eccentricitySquared;
    }

    public double getFlattening() {
        return flattening;
    }

    public double getSemiMajorAxis() {
        return semiMajorAxis;
    }

    public double getSemiMinorAxis() {
        return semiMinorAxis;
    }

}
