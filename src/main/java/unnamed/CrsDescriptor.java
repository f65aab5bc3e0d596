package unnamed;

import org.obrenix.proj4j.CoordinateReferenceSystem;

/**
 * The datum of a proj4 coordinate reference system: its ellipsoid and its shift to WGS84
 * (towgs84, three or seven parameters).
 */
public class CrsDescriptor extends Datum {

    public CrsDescriptor(CoordinateReferenceSystem crs) {
        this(new org.locationtech.proj4j.CRSFactory().createFromParameters(null, crs.getParameterString()).getDatum());
    }

    public CrsDescriptor(org.locationtech.proj4j.datum.Datum datum) {
        super(datum.getCode(), datum.getName(),
                new Ellipsoid(datum.getEllipsoid().getName(), datum.getEllipsoid().getA(), datum.getEllipsoid().getB(), false),
                param(datum, 0), param(datum, 1), param(datum, 2), param(datum, 3), param(datum, 4), param(datum, 5),
                datum.getTransformToWGS84() != null && datum.getTransformToWGS84().length > 6 ? datum.getTransformToWGS84()[6] - 1 : 0);
    }

    /** proj4j keeps rotations in radians and the scale as a factor, the units Datum works in. */
    public static double param(org.locationtech.proj4j.datum.Datum datum, int i) {
        double[] t = datum.getTransformToWGS84();
        return t != null && i < t.length && (i < 3 || t.length > 6) ? t[i] : 0;
    }
}
