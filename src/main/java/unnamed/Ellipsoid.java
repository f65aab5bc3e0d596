/*
 * Defines reference ellipsoids from a semi-major axis and either a semi-minor axis or an inverse
 * flattening, and keeps a fixed table of named ones that can be looked up by name. The constructor
 * converts inverse flattening to the semi-minor axis before passing both to AbstractEllipsoid. It
 * then sets eccentricity to the square root of eccentricitySquared, which is only available after
 * super() has run.
 */
package unnamed;

/**
 * A named reference ellipsoid.
 */
public class Ellipsoid extends AbstractEllipsoid {

    public static final Ellipsoid WGS84 = new Ellipsoid("WGS 84", 6378137.0, 298.257223563, true);

    /**
     * Lookup table for fromName; its first entry is the WGS84 constant itself, so fromName("wgs
     * 84") returns that same instance.
     */
    private static final Ellipsoid[] NAMED = {
            WGS84,
            new Ellipsoid("WGS 72", 6378135.0, 298.26, true),
            new Ellipsoid("GRS 80", 6378137.0, 298.257222101, true),
            new Ellipsoid("Airy 1830", 6377563.396, 299.3249646, true),
            new Ellipsoid("Modified Airy", 6377340.189, 299.3249646, true),
            new Ellipsoid("Australian National", 6378160.0, 298.25, true),
            new Ellipsoid("Bessel 1841", 6377397.155, 299.1528128, true),
            new Ellipsoid("Bessel 1841 (Namibia)", 6377483.865, 299.1528128, true),
            new Ellipsoid("Clarke 1866", 6378206.4, 294.9786982, true),
            new Ellipsoid("Clarke 1880", 6378249.145, 293.465, true),
            new Ellipsoid("Everest (India 1830)", 6377276.345, 300.8017, true),
            new Ellipsoid("Helmert 1906", 6378200.0, 298.3, true),
            new Ellipsoid("Hough 1960", 6378270.0, 297.0, true),
            new Ellipsoid("International 1924", 6378388.0, 297.0, true),
            new Ellipsoid("Krassovsky 1940", 6378245.0, 298.3, true),
            new Ellipsoid("South American 1969", 6378160.0, 298.25, true),
    };

    public final String name;

    /**
     * @param second the semi-minor axis, or the inverse flattening when inverseFlattening is set
     */
    public Ellipsoid(String name, double a, double second, boolean inverseFlattening) {
        // Semi-minor axis b = a(1 - 1/f); for WGS 84 this gives 6378137 × (1 - 1/298.257223563) ≈
        // 6356752.314 m.
        super(a, inverseFlattening ? a * (1 - 1 / second) : second);
        this.name = name;
        eccentricity = Math.sqrt(eccentricitySquared);
    }

    /** The ellipsoid of that name (case ignored); unknown names throw IllegalArgumentException. */
    public static Ellipsoid fromName(String name) {
        for (Ellipsoid e : NAMED) {
            // Only the argument is trimmed, not the table names, and the first match in table
            // order wins; a null name throws NullPointerException at trim().
            if (e.name.equalsIgnoreCase(name.trim())) return e;
        }
        throw new IllegalArgumentException("Unknown ellipsoid: " + name);
    }

    public String getName() {
        return name;
    }

    /** The eccentricity e, the exponent of the conformal latitude terms. */
    public double getEccentricityExponent() {
        return eccentricity;
    }
}
