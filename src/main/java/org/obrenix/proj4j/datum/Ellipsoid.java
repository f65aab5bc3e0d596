/*
 * Wraps a proj4j library ellipsoid so the package hands out its own type. Each named constant
 * wraps the library constant of the same name, and the public constructor builds a new library
 * ellipsoid from the given values. The getters read straight from the wrapped object, which is the
 * only value stored.
 */
package org.obrenix.proj4j.datum;

/**
 * A reference ellipsoid: equator radius a and pole radius b, in metres. The named ones are the
 * served proj4j's.
 */
public class Ellipsoid {

    /**
     * Each constant is built once, when the class loads. Equals is not overridden, so an Ellipsoid
     * made through the public constructor with the same values is not equal to it.
     */
    public static final Ellipsoid WGS84 = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.WGS84);
    public static final Ellipsoid WGS72 = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.WGS72);
    public static final Ellipsoid GRS80 = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.GRS80);
    public static final Ellipsoid CLARKE_1866 = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.CLARKE_1866);
    public static final Ellipsoid CLARKE_1880 = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.CLARKE_1880);
    public static final Ellipsoid AIRY = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.AIRY);
    public static final Ellipsoid MOD_AIRY = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.MOD_AIRY);
    public static final Ellipsoid AUST_SA = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.AUST_SA);
    public static final Ellipsoid BESSEL = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.BESSEL);
    public static final Ellipsoid BESS_NAM = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.BESS_NAM);
    public static final Ellipsoid EVEREST = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.EVEREST);
    public static final Ellipsoid EVRTS69 = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.EVRTS69);
    public static final Ellipsoid EVRST48 = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.EVRST48);
    public static final Ellipsoid EVRST56 = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.EVRST56);
    public static final Ellipsoid HELMERT = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.HELMERT);
    public static final Ellipsoid HOUGH = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.HOUGH);
    public static final Ellipsoid KRASSOVSKY = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.KRASSOVSKY);
    public static final Ellipsoid INTL = new Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid.INTL);

    /**
     * Every getter reads from this object, so an Ellipsoid's values always match those of the
     * library ellipsoid it wraps.
     */
    private final org.locationtech.proj4j.datum.Ellipsoid ellipsoid;

    /**
     * b may be 0 when the reciprocal flattening is given instead; it is then worked out from a
     * and 1/f.
     */
    public Ellipsoid(String shortName, double a, double b, double reciprocalFlattening, String name) {
        // The arguments go to the library constructor unchanged and in the same order, so b is
        // derived from a and 1/f there.
        this(new org.locationtech.proj4j.datum.Ellipsoid(shortName, a, b, reciprocalFlattening, name));
    }

    /**
     * Being private, this constructor is reached only from the constants and the public
     * constructor.
     */
    private Ellipsoid(org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        this.ellipsoid = ellipsoid;
    }

    public double getA() {
        return ellipsoid.getA();
    }

    public double getB() {
        return ellipsoid.getB();
    }
}
